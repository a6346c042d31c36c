/*
 * Ties one web view engine to a plugin manager and carries the host's lifecycle calls and the
 * plugins' answers to them. init must come first and only once: it stores the host interface,
 * builds the PluginManager, hands both to the engine and only then creates the onLoad plugins.
 * Until init has run, every lifecycle handler returns at once, because isInitialized only checks
 * whether the host interface is set. Plugin results go back to the page as a JavaScript call that
 * runs on the main thread.
 */
package syvitec.cyrivia.view.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.bridge.PluginEntry
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine
import org.json.JSONObject

class CoreWebViewImpl(override val engine: CoreWebViewEngine) : CoreWebView {

    companion object {
        private val TAG: String = CoreWebViewImpl::class.java.simpleName

        /**
         * Always builds the engine on Android's own WebView, so callers get a SystemWebViewEngine
         * typed as the interface.
         */
        fun createEngine(context: Context, preferences: CorePreferences): CoreWebViewEngine {
            return SystemWebViewEngine(context, preferences)
        }
    }

    private var coreInterface: CoreInterface? = null

    override var pluginManager: PluginManager? = null
        private set

    override val view: View?
        get() = engine.view

    override val isInitialized: Boolean
        get() = coreInterface != null

    override fun init(coreInterface: CoreInterface, pluginEntries: List<PluginEntry>, preferences: CorePreferences) {
        if (isInitialized) {
            throw IllegalStateException("CoreWebView is already initialized.")
        }
        this.coreInterface = coreInterface
        val pluginManager = PluginManager(this, coreInterface, pluginEntries)
        this.pluginManager = pluginManager
        // The engine is given the manager before pluginManager.init(), so the clients and bridge
        // object it installs already have a manager to call when onLoad plugins are created.
        engine.init(this, coreInterface, pluginManager)
        pluginManager.init()
    }

    override fun sendPluginResult(pluginResult: PluginResult, callbackId: String?) {
        // cyrivia.core defines cyriviaCore.callbackFromNative on the page.
        val js = "window.cyriviaCore && cyriviaCore.callbackFromNative(" + JSONObject.quote(callbackId) + ", " +
                pluginResult.status.ordinal + ", " + pluginResult.keepCallback + ", " + pluginResult.message + ");"
        // The WebView must be called on its own thread, so calls from other threads are posted to
        // the view's queue. The callback id is quoted as a JSON string, for example fcm1 becomes
        // "fcm1", while the message is inserted as JSON text.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            engine.evaluateJavascript(js)
        } else {
            engine.view.post { engine.evaluateJavascript(js) }
        }
    }

    override fun showWebPage(url: String, openExternal: Boolean, clearHistory: Boolean, params: Map<String, Any>?) {
        WLog.d(TAG, "showWebPage($url, $openExternal, $clearHistory)")
        if (!openExternal) {
            engine.loadUrl(url, clearHistory)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // With no host activity the intent is skipped silently, and a URL no installed app can
            // open is only logged.
            coreInterface?.activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            WLog.e(TAG, "Error loading url $url", e)
        }
    }

    override fun handlePause(keepRunning: Boolean) {
        if (!isInitialized) return
        pluginManager?.onPause(keepRunning)
        // Without keepRunning, JavaScript timers stop while the app is in the background.
        if (!keepRunning) {
            engine.setPaused(true)
        }
    }

    override fun handleResume(keepRunning: Boolean) {
        if (!isInitialized) return
        // Resume always unpauses the engine, even when the pause kept it running.
        engine.setPaused(false)
        pluginManager?.onResume(keepRunning)
    }

    override fun handleStart() {
        if (!isInitialized) return
        pluginManager?.onStart()
    }

    override fun handleStop() {
        if (!isInitialized) return
        pluginManager?.onStop()
    }

    override fun handleDestroy() {
        if (!isInitialized) return
        // Plugins hear onDestroy while the WebView still exists, and the view is destroyed after
        // them.
        pluginManager?.onDestroy()
        engine.destroy()
    }
}
