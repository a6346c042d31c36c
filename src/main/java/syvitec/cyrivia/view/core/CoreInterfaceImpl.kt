/*
 * Hosts one web view's plugins and sends their permission requests and activity starts through the
 * shared CyriVia object. Each permission request gets a code from a PluginRequestRegistry.
 * onRequestPermissionsResult looks that code up to reach the asking plugin, together with the code
 * the plugin first used. Activity results use a single callback slot: startActivityForResult fills
 * it, and onActivityResult empties it before calling the plugin. onMessage answers every message
 * with null.
 */
package syvitec.cyrivia.view.core

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.bridge.PluginRequestRegistry
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.WLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The host of one web view's plugins. Permission requests and activity results go through CyriVia
 * and come back to the plugin that asked.
 */
open class CoreInterfaceImpl(
    final override val cyrivia: CyriVia,
    private val viewId: Int,
    engineOptions: WebViewEngineOptions,
) : CoreInterface {

    companion object {
        private val TAG: String = CoreInterfaceImpl::class.java.simpleName
    }

    /**
     * These values are read from cyrivia once, at construction.
     */
    override var context: Context = cyrivia.context
    override var activity: FragmentActivity = cyrivia.activity
    /**
     * Each instance makes its own cached pool, which creates threads on demand and reuses idle
     * ones.
     */
    override var threadPool: ExecutorService? = Executors.newCachedThreadPool()
    override val matrixEngineOptions: WebViewEngineOptions = engineOptions
    override var conn: ServiceConnection? = null

    private var pluginManager: PluginManager? = null
    private val permissionRequests = PluginRequestRegistry()
    private var activityResultCallback: CorePlugin? = null

    fun setPluginManager(pluginManager: PluginManager?) {
        this.pluginManager = pluginManager
    }

    override fun onMessage(webViewId: Int, id: String?, data: Any?): Any? {
        return null
    }

    override fun requestPermissions(plugin: CorePlugin, requestCode: Int, permissions: Array<String>) {
        // The plugin's own code is swapped for the one the registry returns, and the result
        // arrives under that mapped code.
        val mappedRequestCode = permissionRequests.register(plugin, requestCode)
        cyrivia.requestPermissions(mappedRequestCode, permissions)
    }

    override fun requestPermission(plugin: CorePlugin, requestCode: Int, permission: String) {
        requestPermissions(plugin, requestCode, arrayOf(permission))
    }

    override fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun startActivityForResult(plugin: CorePlugin, intent: Intent?, requestCode: Int) {
        setActivityResultCallback(plugin, requestCode)
        // The slot is filled before the start, so the plugin is in place when the result arrives.
        // The intent must be non-null.
        cyrivia.startActivityForResult(intent!!, requestCode, viewId)
    }

    override fun setActivityResultCallback(plugin: CorePlugin, requestCode: Int) {
        // One slot serves all plugins, and requestCode is not stored. A second start before the
        // first result replaces the first plugin.
        activityResultCallback = plugin
    }

    /**
     * The answer to requestPermissions: requestCode is the one registered there.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Map<String, Boolean>) {
        val callback = permissionRequests.take(requestCode)
        if (callback == null) {
            WLog.w(TAG, "No plugin waits for permission request $requestCode.")
            return
        }
        // first is the plugin and second the code it passed to requestPermissions, so the plugin
        // sees its own code, not the mapped one.
        callback.first.onRequestPermissionsResult(callback.second, permissions)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val callback = activityResultCallback
        if (callback == null) {
            WLog.w(TAG, "No plugin waits for activity result $requestCode.")
            return
        }
        // The slot is cleared before the call, so a plugin that starts another activity from
        // inside onActivityResult keeps its new slot.
        activityResultCallback = null
        callback.onActivityResult(requestCode, resultCode, intent)
    }
}
