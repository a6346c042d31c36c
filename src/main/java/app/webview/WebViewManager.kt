/*
 * Builds and tracks web views for a CyriVia host. createWebView asks the shared
 * MatrixWebViewConfig to check the installed browser versions. It then either passes a fresh
 * engine-backed view to loadWebView or reports error_F009 through onError. The same config
 * instance also receives file chooser results, so forwardActivityResult must be called on the
 * manager that created the view. Lookup methods find a view's asset loader or engine by matching
 * its id in the global CyriViaData.webViewList.
 */
package app.webview

import android.content.Intent
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.view.core.CorePreferences
import syvitec.cyrivia.view.core.CoreWebView
import syvitec.cyrivia.view.core.CoreWebViewEngine
import syvitec.cyrivia.view.core.CoreWebViewImpl
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up web views by id in CyriViaData.webViewList, so each registered view id must be unique.
 */
class WebViewManager(val cyriVia: CyriVia, private val scope: CoroutineScope) {

    /**
     * Created once per manager and shared by createWebView and forwardActivityResult, so file
     * chooser results reach the config that loaded the view.
     */
    private val webViewConfig = MatrixWebViewConfig(cyriVia, scope)

    /**
     * Builds a new engine from the given preferences on each call, so each created view gets its
     * own engine.
     */
    private fun getWebView(preferences: CorePreferences): CoreWebView {
        val engine = createWebViewEngine(preferences)
        return CoreWebViewImpl(engine)
    }

    private fun reportVersionError(
        isChrome: Boolean,
        matrixOptions: WebViewEngineOptions,
        matrixError: (MatrixError) -> Unit
    ) {
        // Picks the browser name inserted into the error_F009 message template; isChrome comes
        // from the version check callback.
        val browserName = if (isChrome) {
            "Chrome"
        } else "Android System WebView"

        val message =
            java.lang.String.format(
                ErrorMsg.getErrMsg("error_F009"),
                browserName
            )
        val mtxError = MatrixError(
            "error_F009",
            message,
            "Invalid Chrome or SystemWebView version",
            "Update Chrome or SystemWebView Version",
            matrixOptions.serverData
        )
        matrixError(mtxError)
    }

    private fun createWebViewEngine(preferences: CorePreferences): CoreWebViewEngine {
        return CoreWebViewImpl.createEngine(cyriVia.activity, preferences)
    }

    fun findAssetLoader(webView: WebView): WebViewAssetLoader {
        // single throws if no entry, or more than one entry, has this view's id.
        val webViewModel = CyriViaData.webViewList.single { it.matrixWebView.id == webView.id }
        return webViewModel.assetLoader
    }

    fun forwardActivityResult(result: Intent?, resultCode: Int) {
        webViewConfig.onFileChooserResult(result, resultCode)
    }

    fun createWebView(
        engineOptions: WebViewEngineOptions,
        useChrome: Boolean,
        callback: CyriViaCallback,
        onSuccess: (WebView) -> Unit,
        onError: (MatrixError) -> Unit
    ) {
        val packageManager = cyriVia.context.applicationContext.packageManager
        // Nothing is built until the version check answers; a valid version leads to loadWebView,
        // and an invalid one reaches onError as error_F009.
        webViewConfig.checkWebViewVersions(packageManager) { isChrome, isValidVersion ->
            if (isValidVersion) {
                val packageName = cyriVia.context.applicationContext.packageName
                webViewConfig.loadWebView(
                    engineOptions,
                    packageName,
                    useChrome,
                    getWebView(cyriVia.corePreferences),
                    callback,
                    { onSuccess(it) },
                    { onError(it) })
            } else if (!isValidVersion) {
                reportVersionError(isChrome, engineOptions) { onError(it) }
            }
        }
    }

    fun findEngine(webView: WebView): SystemWebViewEngine {
        // The cast throws ClassCastException if the registered engine is not a
        // SystemWebViewEngine.
        return CyriViaData.webViewList.single { it.matrixWebView.id == webView.id }
            .matrixAppView.engine as SystemWebViewEngine
    }

    fun findWebViewId(webView: WebView): String {
        // For example, id 42 gives "cyrivia_42".
        return "cyrivia_" + webView.id
    }
}
