/*
 * Holds process-wide settings as mutable fields of a singleton object. The three whitelist
 * properties store nothing themselves and read from WhitelistManager on each access.
 */
package syvitec.cyrivia.config

import androidx.work.OneTimeWorkRequest
import app.bridge.WhitelistManager

object CyriViaConfig {
    @JvmField
    var loggable = false
    @JvmField
    var useVpn = false
    @JvmField
    var useLocalFileIntegrityCheck = true
    var nativePluginWorkerArr = arrayListOf<OneTimeWorkRequest.Builder>()
    var invalidWebViewVersion = arrayListOf("76.0.3809.89", "89.0.4389.90")
    var defaultNetworkTimeout: Long = 30
    /**
     * A getter, not a stored field, so each read returns whatever WhitelistManager.navigationUrls
     * holds at that moment.
     */
    val whiteListAllowNavigation: ArrayList<String>
        get() {
            return WhitelistManager.navigationUrls
        }

    val whiteListAllowRequest: ArrayList<String>
        get() {
            return WhitelistManager.requestUrls
        }

    val whiteListAllowIntent: ArrayList<String>
        get() {
            return WhitelistManager.intentUrls
        }
}
