/*
 * Keeps shared runtime state in one singleton that callers read and write directly. This state
 * includes the current CyriVia instance, loaded user resources, engine options, WebView models,
 * base headers, file-chooser values and plugin dialogs. Only engineOptionsList is wrapped for
 * synchronized access; the other collections are plain.
 */
package syvitec.cyrivia.config

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.base.db.entity.UserResourceEntity
import syvitec.cyrivia.model.WebViewModel
import java.util.Collections

object CyriViaData {
    /**
     * Holds a CyriVia for the whole process, so the leak lint is suppressed. Null until assigned.
     */
    @SuppressLint("StaticFieldLeak")
    internal var cyriVia: CyriVia? = null
    /**
     * JvmStatic lets Java call CyriViaData.getVersion() directly.
     */
    @JvmStatic
    val version: String
        get() {
            return "1.3.7.2"
        }

    @JvmField
    var userResourceList: List<UserResourceEntity>? = null

    @JvmField
    val engineOptionsList: MutableList<WebViewEngineOptions> = Collections.synchronizedList(ArrayList())
    @JvmField
    val webViewList: MutableList<WebViewModel> = ArrayList()
    @JvmField
    var baseHeaderMap: MutableMap<String, String> = LinkedHashMap()
    @JvmField
    var keepRunning = true
    @JvmField
    var webViewCameraUri: Uri? = null
    @JvmField
    var webViewFilePathsCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pluginDialogs: MutableList<AlertDialog> = ArrayList()
    @JvmField
    var abstractWebViewClassName: String = ""

    /**
     * Callback pair for starting a WebView: one method receives the created WebView, and the other
     * receives a MatrixError.
     */
    interface StartWebViewInterface {
        fun onMatrixWebViewCreate(webView: WebView)
        fun onError(error: MatrixError)
    }
}
