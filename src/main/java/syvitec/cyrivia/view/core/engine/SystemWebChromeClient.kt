/*
 * Shows the page's alert and confirm as native dialogs through DialogHelper and returns the user's
 * choice through the JsResult. Returning true tells the WebView this client handles the dialog, so
 * it shows none of its own. The page's script waits until the callback confirms or cancels the
 * result.
 */
package syvitec.cyrivia.view.core.engine

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.bridge.DialogHelper

/**
 * Shows the page's alert and confirm as native dialogs.
 */
open class SystemWebChromeClient(val parentEngine: SystemWebViewEngine) : WebChromeClient() {

    private val dialogsHelper = DialogHelper(parentEngine.webView.context)

    override fun onJsAlert(view: WebView?, url: String?, message: String?, jsResult: JsResult): Boolean {
        dialogsHelper.showAlert(message, JsResultCallback(jsResult))
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, jsResult: JsResult): Boolean {
        dialogsHelper.showConfirm(message, JsResultCallback(jsResult))
        return true
    }

    /**
     * OK confirms the page's dialog, anything else cancels it.
     */
    private class JsResultCallback(private val jsResult: JsResult) : DialogHelper.DialogResultCallback {
        override fun onResult(result: Boolean, value: String?) {
            if (result) jsResult.confirm() else jsResult.cancel()
        }
    }
}
