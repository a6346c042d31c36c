package syvitec.cyrivia.base.plugin

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.encrypt.Encryption
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.extension.WebViewExt
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.view.core.CorePlugin

import kotlinx.coroutines.CoroutineScope

open class CyriViaPlugin : CorePlugin() {
    /**
     * Not cached; each read goes to cyriviaCore.
     */
    val engineOptions : WebViewEngineOptions
        get() = cyriviaCore.matrixEngineOptions

    protected fun getViewByIdName(id: String): View {
        return CommonUtils.getViewByIdName(id)
    }

    protected fun startActivityForResult(plugin: CorePlugin, intent: Intent, requestCode: Int) {
        cyriviaCore.startActivityForResult(plugin, intent, requestCode)
    }

    protected fun requestPermissions(plugin: CorePlugin, requestCode: Int, permissions: Array<String>) {
        cyriviaCore.requestPermissions(plugin, requestCode, permissions)
    }

    protected val webView: WebView
        get() = pluginWebView

    fun getResourceID(id: String, type: String): Int {
        return CommonUtils.getResourceID(id, type)
    }

    /**
     * Casts on every access; throws ClassCastException if the core view is not a WebView.
     */
    val pluginWebView : WebView
        get() = coreWebView.view as WebView

    val pluginContext : Context
        get() = cyriviaCore.context

    val pluginActivity : FragmentActivity
        get() = cyriviaCore.activity

    /**
     * 특정 URL에 POST 파라미터를 붙여서 로드한다.
     *
     * @param url		URL
     */
    protected fun loadPostUrl(url: String) {
        WebViewExt.loadPostUrl(pluginWebView, url);
    }

    /**
     * Tied to the activity lifecycle, so launched coroutines are cancelled when it is destroyed.
     */
    val cyriviaScope : CoroutineScope
        get() = cyriviaCore.activity.lifecycleScope

    /**
     * Throws NullPointerException if CyriViaData.cyriVia is not set yet; read afresh on each
     * access.
     */
    val encryption: Encryption
        get() = CyriViaData.cyriVia!!.encryption

    /**
     * Same rule as encryption: fails with NullPointerException while cyriVia is null.
     */
    val dataStoreRepo: DataStoreRepository
        get() = CyriViaData.cyriVia!!.dataStoreRepo
}
