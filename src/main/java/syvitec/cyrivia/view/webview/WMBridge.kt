/*
 * Exposes dismissLoadingLayout to page JavaScript and forwards the call to the CyriViaCallback on
 * the given scope.
 */
package syvitec.cyrivia.view.webview

import android.webkit.JavascriptInterface
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import kotlinx.coroutines.CoroutineScope

open class WMBridge(
    val scope: CoroutineScope, private val callback: CyriViaCallback
) {

    @JavascriptInterface
    fun dismissLoadingLayout() {
        // JavaScript interface methods run off the main thread, so the callback is launched on
        // scope; failures are logged with their message.
        scope.launchSafety(
            block = { callback.onDismissLoadingLayout() },
            handleException = { throwable -> WLog.e(throwable.message, throwable) }
        )
    }
}
