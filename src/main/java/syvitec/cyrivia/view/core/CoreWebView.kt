package syvitec.cyrivia.view.core

import android.view.View
import app.bridge.PluginEntry

/**
 * One web view of the engine: its view, its engine and the plugins that serve its page.
 */
interface CoreWebView {
    val view: View?
    val engine: CoreWebViewEngine
    /**
     * True once init has run; init may run only once.
     */
    val isInitialized: Boolean
    /**
     * Null until init.
     */
    val pluginManager: PluginManager?

    fun init(coreInterface: CoreInterface, pluginEntries: List<PluginEntry>, preferences: CorePreferences)

    /**
     * Delivers a plugin answer to the page's callback of that id.
     */
    fun sendPluginResult(pluginResult: PluginResult, callbackId: String?)

    /**
     * Loads url in this web view, or with openExternal in another app. clearHistory drops the
     * history once the page has loaded.
     */
    fun showWebPage(url: String, openExternal: Boolean, clearHistory: Boolean, params: Map<String, Any>?)

    fun handlePause(keepRunning: Boolean)
    fun handleResume(keepRunning: Boolean)
    fun handleStart()
    fun handleStop()
    fun handleDestroy()
}
