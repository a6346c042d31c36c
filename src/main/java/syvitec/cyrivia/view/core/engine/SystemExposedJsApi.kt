package syvitec.cyrivia.view.core.engine

import android.webkit.JavascriptInterface

/**
 * The native half of the bridge, window.cyriviaNative on the page. JavaScript calls it on a
 * WebView background thread; the plugin manager moves the call to the UI thread.
 */
class SystemExposedJsApi(private val engine: SystemWebViewEngine) {

    companion object {
        const val NAME = "cyriviaNative"
    }

    @JavascriptInterface
    fun exec(service: String, action: String, callbackId: String?, rawArgs: String?) {
        engine.pluginManager.exec(service, action, callbackId, rawArgs ?: "")
    }

    @JavascriptInterface
    fun exitApp() {
        engine.pluginManager.postMessage("exit", null)
    }
}
