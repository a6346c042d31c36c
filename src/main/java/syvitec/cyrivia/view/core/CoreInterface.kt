/*
 * Declares what plugins can ask of the hosting core: its context, activity, optional thread pool
 * and engine options, message dispatch by web view id, and permission and activity-result requests
 * tagged with the requesting plugin and a request code.
 */
package syvitec.cyrivia.view.core

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection

import androidx.fragment.app.FragmentActivity

import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.config.WebViewEngineOptions

import java.util.concurrent.ExecutorService

interface CoreInterface {

    var context: Context
    var activity: FragmentActivity
    /**
     * May be null, so callers must check it before submitting work.
     */
    var threadPool: ExecutorService?
    val cyrivia: CyriVia
    val matrixEngineOptions: WebViewEngineOptions
    /**
     * A bound service connection; while one is set the web view keeps running in the background.
     */
    val conn: ServiceConnection?
    fun onMessage(webViewId: Int, id: String?, data: Any?): Any?
    fun requestPermissions(plugin: CorePlugin, requestCode: Int, permissions: Array<String>)
    fun requestPermission(plugin: CorePlugin, requestCode: Int, permission: String)
    fun hasPermission(permission: String): Boolean
    fun startActivityForResult(plugin: CorePlugin, intent: Intent?, requestCode: Int)
    fun setActivityResultCallback(plugin: CorePlugin, requestCode: Int)
}
