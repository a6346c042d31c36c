/*
 * Decides whether a local file can be loaded as a user resource. It returns true as soon as an
 * entry in CyriViaData.userResourceList with the same absolute path is REMOTE, of any other type,
 * or LOCAL with an equal SHA-1 hash; a LOCAL mismatch deletes the file and tries the next entry.
 */
package syvitec.cyrivia.view.webview

import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.unmanaged.UserResourceRequestType
import syvitec.cyrivia.utils.CryptoHelper
import syvitec.cyrivia.utils.WLog
import java.io.File

/**
 * (*CyriViaWebView*) check the user resource files integrity.
 */
internal suspend fun WMWebViewClient.checkUserResourceIntegrity(file: File): Boolean {
    val tag = "checkUserResourceIntegrity"
    val userResourceList = CyriViaData.userResourceList ?: run {
        WLog.e("CyriViaWebView", "[$tag] user resource list is null. please set CyriViaSdk.setUserResources()")
        return false
    }
    try {
        val userResources = userResourceList.filter { it.absolutePath == file.absolutePath }
        if (userResources.isNotEmpty()) {
            for (it in userResources) {
                val fileBytes = file.readBytes()
                val hash = CryptoHelper.HASH.sha1(fileBytes)

                // requestType holds an Int compared with enum ordinals; only LOCAL demands a hash
                // match.
                val result = when (it.requestType) {
                    UserResourceRequestType.REMOTE.ordinal -> true
                    UserResourceRequestType.LOCAL.ordinal -> {
                        it.hash == hash
                    }
                    else -> true
                }

                if (result) {
                    WLog.d("CyriViaWebView", "[$tag] File Hash is Same. Load the local user resources.")
                    return true
                } else {
                    file.deleteRecursively()
                    WLog.w("CyriViaWebView", "[$tag] File Hash is Different. Target ${file.absolutePath} is deleted.")
                }
            }
        }
        // Reached when no entry matches the path or every LOCAL entry failed its hash check.
        return false
    } catch (e: Exception) {
        WLog.e("CyriViaWebView", "[$tag] is failed.", e)
    }
    return false
}
