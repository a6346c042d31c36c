package config

import android.Manifest
import messaging.MessagingService

/**
 * 앱 설정: 푸시 토큰 저장과 앱이 요구하는 권한 목록
 */
object AppConfig {

    object Push {
        /**
         * Kept in the same store FCMPlugin's getToken reads (MessagingService.TokenStore).
         */
        fun saveToken(token: String) {
            MessagingService.TokenStore.save(token)
        }
    }

    /**
     * The runtime permissions of the manifest that the app asks for at launch. The notification
     * permission is asked separately (NotificationPermission).
     */
    fun getRequiredPermissions(): Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
    )
}
