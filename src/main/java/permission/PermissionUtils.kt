package permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 런타임 권한 확인과 요청, 요청 결과 처리
 */
object PermissionUtils {

    /**
     * Asks for the permissions not yet granted, with requestCode; the answer comes to the activity's
     * onRequestPermissionsResult. When all are granted already, onAllPermissionsGranted runs at once.
     */
    fun checkAndRequestPermissions(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int,
        onAllPermissionsGranted: () -> Unit
    ) {
        val notGranted = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGranted.isEmpty()) {
            onAllPermissionsGranted()
        } else {
            ActivityCompat.requestPermissions(activity, notGranted.toTypedArray(), requestCode)
        }
    }

    /**
     * An empty result means the request was interrupted: it counts as denied, with no permission
     * named.
     */
    fun handlePermissionsResult(
        permissions: Array<out String>,
        grantResults: IntArray,
        onAllPermissionsGranted: () -> Unit,
        onPermissionsDenied: (List<String>) -> Unit
    ) {
        val denied = permissions.filterIndexed { index, _ ->
            grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }
        if (grantResults.isNotEmpty() && denied.isEmpty()) {
            onAllPermissionsGranted()
        } else {
            onPermissionsDenied(denied)
        }
    }
}
