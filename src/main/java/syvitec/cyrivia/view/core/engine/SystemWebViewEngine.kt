/*
 * Wraps one Android WebView and carries out the engine calls CoreWebViewImpl makes: load, evaluate
 * script, pause, resume and destroy. init must run before any page loads, because it fills the
 * lateinit fields that the web view client and the bridge object read, installs those clients and
 * turns on JavaScript. A loadUrl with clearNavigationStack sets a flag that onPageFinished
 * consumes, so the history is cleared only after the new page is part of it.
 */
package syvitec.cyrivia.view.core.engine

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView
import syvitec.cyrivia.view.core.CoreInterface
import syvitec.cyrivia.view.core.CorePreferences
import syvitec.cyrivia.view.core.CoreWebView
import syvitec.cyrivia.view.core.CoreWebViewEngine
import syvitec.cyrivia.view.core.PluginManager
import webclient.WebViewClientBase

/**
 * The engine on Android's own WebView.
 */
open class SystemWebViewEngine(context: Context, val preferences: CorePreferences) : CoreWebViewEngine {

    val webView: WebView = WebView(context)

    /**
     * Reading any of these lateinit fields before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentWebView: CoreWebView
        private set
    lateinit var coreInterface: CoreInterface
        private set
    lateinit var pluginManager: PluginManager
        private set

    /**
     * Set by loadUrl(url, true): the history is cleared once that page has finished loading.
     */
    private var clearHistory = false

    override val view: View
        get() = webView

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun init(parentWebView: CoreWebView, coreInterface: CoreInterface, pluginManager: PluginManager) {
        this.parentWebView = parentWebView
        this.coreInterface = coreInterface
        this.pluginManager = pluginManager
        webView.webViewClient = WebViewClientBase(this)
        webView.webChromeClient = SystemWebChromeClient(this)
        webView.settings.javaScriptEnabled = true
        // The page half of the bridge (assets/cyrivia.core) calls this object.
        webView.addJavascriptInterface(SystemExposedJsApi(this), SystemExposedJsApi.NAME)
    }

    override fun loadUrl(url: String, clearNavigationStack: Boolean) {
        // Each load overwrites the flag, so a later load without clearing cancels a clear that is
        // still pending.
        clearHistory = clearNavigationStack
        webView.loadUrl(url)
    }

    override fun evaluateJavascript(js: String) {
        webView.evaluateJavascript(js, null)
    }

    override fun setPaused(value: Boolean) {
        if (value) {
            webView.onPause()
            // pauseTimers acts on every WebView in the process, not only on this one.
            webView.pauseTimers()
        } else {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    override fun destroy() {
        webView.destroy()
    }

    /**
     * Called by the web view client when a page has loaded.
     */
    fun onPageFinished(url: String?) {
        if (clearHistory) {
            clearHistory = false
            webView.clearHistory()
        }
    }
}
