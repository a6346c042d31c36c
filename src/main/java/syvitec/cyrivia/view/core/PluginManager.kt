package syvitec.cyrivia.view.core

import app.bridge.PluginEntry
import syvitec.cyrivia.utils.WLog

/**
 * Finds the plugin of a service among the entries of plugin_config, creates it once, and runs the
 * page's calls on it.
 */
class PluginManager(
    private val coreWebView: CoreWebView,
    private val coreInterface: CoreInterface,
    pluginEntries: Collection<PluginEntry>,
) {
    companion object {
        private val TAG: String = PluginManager::class.java.simpleName
    }

    private val entryMap = LinkedHashMap<String, PluginEntry>()
    private val pluginMap = LinkedHashMap<String, CorePlugin>()

    init {
        for (entry in pluginEntries) {
            entry.service?.let { entryMap[it] = entry }
        }
    }

    /**
     * Creates the plugins marked onLoad.
     */
    fun init() {
        for (entry in entryMap.values) {
            if (entry.onLoad) {
                getPlugin(entry.service!!)
            }
        }
    }

    /**
     * A call from the page. The plugin runs on the UI thread; an unknown service, an action the
     * plugin does not take (execute returns false) or a throw is answered with an error.
     */
    fun exec(service: String, action: String, callbackId: String?, rawArgs: String) {
        coreInterface.activity.runOnUiThread {
            val callbackContext = CallbackContext(callbackId, coreWebView)
            val plugin = getPlugin(service)
            if (plugin == null) {
                WLog.d(TAG, "exec() call to unknown plugin: $service")
                callbackContext.error(CallbackStatus.OBJECT_CREATION_FAILED, "Class not found: $service")
                return@runOnUiThread
            }
            try {
                if (!plugin.execute(action, rawArgs, callbackContext)) {
                    callbackContext.error(CallbackStatus.NOT_DEFINED_ACTION)
                }
            } catch (e: Exception) {
                WLog.e(TAG, "Uncaught exception from plugin $service", e)
                callbackContext.error(CallbackStatus.EXCEPTION, e.message ?: e.toString())
            }
        }
    }

    /**
     * The plugin of the service, created and initialized on first use; null for an unknown
     * service or a class that cannot be created.
     */
    @Synchronized
    fun getPlugin(service: String): CorePlugin? {
        pluginMap[service]?.let { return it }
        val entry = entryMap[service] ?: return null
        val plugin = entry.plugin ?: instantiatePlugin(entry.pluginClass) ?: return null
        plugin.initialize(coreInterface, coreWebView)
        pluginMap[service] = plugin
        return plugin
    }

    private fun instantiatePlugin(className: String?): CorePlugin? {
        return try {
            Class.forName(className!!).getDeclaredConstructor().newInstance() as CorePlugin
        } catch (e: Exception) {
            WLog.e(TAG, "Error creating plugin $className", e)
            null
        }
    }

    /**
     * Hands an engine message ("onReceivedError", "exit", ...) to the host.
     */
    fun postMessage(id: String, data: Any?): Any? {
        return coreInterface.onMessage(coreWebView.view?.id ?: -1, id, data)
    }

    fun onPause(multitasking: Boolean) {
        synchronized(this) { pluginMap.values.toList() }.forEach { it.onPause(multitasking) }
    }

    fun onResume(multitasking: Boolean) {
        synchronized(this) { pluginMap.values.toList() }.forEach { it.onResume(multitasking) }
    }

    fun onStart() {
        synchronized(this) { pluginMap.values.toList() }.forEach { it.onStart() }
    }

    fun onStop() {
        synchronized(this) { pluginMap.values.toList() }.forEach { it.onStop() }
    }

    fun onDestroy() {
        synchronized(this) { pluginMap.values.toList() }.forEach { it.onDestroy() }
    }
}
