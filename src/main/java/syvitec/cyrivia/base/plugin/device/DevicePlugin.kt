/*
 * Answers the getDeviceInfo action with a JSON object of device facts read from Build,
 * Settings.Secure and shared config, and sends it through the CallbackContext given to execute.
 * initialize must run first, because it copies this instance's ANDROID_ID into the companion uuid
 * that execute reads, and reading an unset lateinit throws. A JSON failure or an unknown action is
 * wrapped in DevicePluginException, handleException sends it to the stored callback, and execute
 * then returns false.
 */
package syvitec.cyrivia.base.plugin.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.core.content.ContextCompat
import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus
import syvitec.cyrivia.view.core.CoreInterface
import syvitec.cyrivia.view.core.CoreWebView
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class DevicePlugin : CyriViaPlugin() {

    /**
     * The companion uuid is shared by every DevicePlugin instance, so the most recent initialize
     * sets the value that every instance reports.
     */
    companion object {
        private object Action {
            const val DEVICE_INFO = "getDeviceInfo"
        }

        /**
         * initialize에서 설정되는 단말 고유 값 (ANDROID_ID)
         */
        lateinit var uuid: String
    }

    private val ANDROID_PLATFORM: String = "Android"
    private val AMAZON_PLATFORM: String = "amazon-fireos"
    private val AMAZON_DEVICE: String = "Amazon"


    private val phoneNumber: String
        @SuppressLint("HardwareIds", "MissingPermission")
        get() {
            return try {
                val telephonyManager: TelephonyManager = pluginActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                /**
                 * 런타임권한
                 */
                when {
                    ContextCompat.checkSelfPermission(pluginContext, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED -> {
                        telephonyManager.line1Number ?: ""
                    }

                    else -> ""
                }
            }
            catch (se: SecurityException) {
                ""
            }
        }

    /**
     * OS Version 가져오기
     * @return OS Version
     */
    private fun getOSVersion(): String = Build.VERSION.RELEASE

    /**
     * SDK Version 가져오기
     * @return SDK Version
     */
    private fun getSDKVersion(): String = Build.VERSION.SDK_INT.toString()

    /**
     * 플랫폼 가져오기
     * @return Platform
     */
    private val platform: String
        get() = when {
            // Chooses AMAZON_PLATFORM only when isAmazonDevice is true; any other manufacturer
            // gets ANDROID_PLATFORM.
            isAmazonDevice -> AMAZON_PLATFORM
            else -> ANDROID_PLATFORM
        }

    /**
     * 단말의 제조사(Manufacturer)조회
     * @return 단말 제조사
     */
    private val manufacturer: String
        get() = Build.MANUFACTURER

    /**
     * 단말의 제품명(Product)조회
     * @return 단말 제품명
     */
    private val productName: String
        get() = Build.PRODUCT


    /**
     * 단말의 모델명(Model)조회
     * @return 단말 모델명
     */
    private val model: String
        get() = Build.MODEL

    /**
     * 현재 디바이스의 타임존 ID 조회
     * @return 단말의 적장된 TimeZone ID
     */
    //단말 타임존ID조회
    private val timeZoneID: String
        get() = TimeZone.getDefault().id

    /**
     * 단말의 ANDROID_ID를 조회한다.
     * @return ANDROID_ID를 String형태로 반환
     */
    //단말 UUID조회
    private val uuid: String
        /**
         * The getter reads from the activity's content resolver on every access. The companion has
         * a property with the same name, so inside this class a plain uuid means this instance
         * getter and Companion.uuid means the shared copy.
         */
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(pluginActivity.contentResolver, Settings.Secure.ANDROID_ID)


    private val WIDEVINE_UUID: UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

    //단말 WideVineID 조회
    private val WideVineID: String
        get() {
            var wideVineID = ""
            val wvDrm: MediaDrm? = try {
                MediaDrm(WIDEVINE_UUID)
            } catch (e: UnsupportedSchemeException) {
                null
            }

            wvDrm?.let {
                val wvId: ByteArray = it.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                wideVineID = Base64.encodeToString(wvId, Base64.NO_WRAP)

                it.release()
            }

            return wideVineID
        }

    /**
     * 에뮬레이터 여부를 판독
     * @return isVirtual
     */
    private val isVirtual: Boolean
        get() {
            // True when the fingerprint contains "generic" or the product contains "sdk", both as
            // case-sensitive substrings; for example, a product "sdk_phone" gives true even if the
            // fingerprint does not match.
            return (Build.FINGERPRINT.contains("generic")
                    || Build.PRODUCT.contains("sdk"))
        }

    private val isAmazonDevice: Boolean
        get() {
            // Exact, case-sensitive comparison, so a manufacturer string that differs from
            // AMAZON_DEVICE only in letter case gives false.
            return Build.MANUFACTURER.equals(AMAZON_DEVICE)
        }

    @get:SuppressLint("HardwareIds")
    private val serialNumber: String
        get() {
            return Build.SERIAL
        }

    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Stored before dispatch because handleException reads only this field, so errors from
        // this call go to this call's callback.
        this.callbackContext = callbackContext

        return when (action) {
            Action.DEVICE_INFO -> {
                try {
                    // These keys form the object passed to success; isVirtual goes in as a JSON
                    // boolean.
                    val processObj = JSONObject().apply {
                        put("appID", pluginActivity.packageName)
                        // Reads Companion.uuid rather than the instance getter, so the value
                        // captured at initialize is reported; it throws if initialize has not run.
                        put("uuid", Companion.uuid)
                        put("version", getOSVersion())
                        put("platform", platform)
                        put("model", model)
                        put("manufacturer", manufacturer)
                        put("isVirtual", isVirtual)
                        put("serial", serialNumber)
                        put("cyriviaVersion", CyriViaData.version)
                        put("type", CommonUtils.getDeviceType())
                    }

                    callbackContext.success(processObj)

                    true
                }
                catch (je: JSONException) {
                    // A JSONException from put is reported with EXCEPTION status and the exception
                    // text, and the action returns false.
                    handleException(DevicePluginException(CallbackStatus.EXCEPTION, je.toString()))
                    false
                }
            }

            else -> {
                // Any action other than getDeviceInfo is answered with NOT_DEFINED_ACTION and the
                // requested name, and execute returns false.
                handleException(DevicePluginException(CallbackStatus.NOT_DEFINED_ACTION, "Request Action: $action"))
                false
            }
        }
    }

    /**
     * Null until the first execute; until then, the safe calls in handleException send nothing.
     */
    private var callbackContext: CallbackContext? = null

    //. 예외를 처리
    private fun handleException(e: Throwable) {
        // A DevicePluginException supplies its own status model and message; any other throwable
        // is printed and sent as UNKNOWN with its toString text.
        when(e) {
            is DevicePluginException -> callbackContext?.error(e.getStatusModel(), e.errorMessage())
            else -> {
                e.printStackTrace()
                callbackContext?.error(CallbackStatus.UNKNOWN, e.toString())
            }
        }
    }

    /**
     * 플러그인의 초기화를 진행
     */
    override fun initialize(ci: CoreInterface, view: CoreWebView) {
        // Base initialization runs before the ANDROID_ID read, because that getter goes through
        // pluginActivity.
        super.initialize(ci, view)

        Companion.uuid = this.uuid
    }
}
