package syvitec.cyrivia.view.core

import android.view.View

/**
 * The browser behind a CoreWebView.
 */
interface CoreWebViewEngine {
    val view: View

    /**
     * Sets up the view's clients and the page-to-plugin bridge.
     */
    fun init(parentWebView: CoreWebView, coreInterface: CoreInterface, pluginManager: PluginManager)
    fun loadUrl(url: String, clearNavigationStack: Boolean)
    fun evaluateJavascript(js: String)
    fun setPaused(value: Boolean)
    fun destroy()
}
