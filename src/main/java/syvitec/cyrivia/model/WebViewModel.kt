package syvitec.cyrivia.model

import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import syvitec.cyrivia.view.core.CoreInterfaceImpl
import syvitec.cyrivia.view.core.CoreWebView

/**
 * One web view made by makeWebView, as kept in CyriViaData.webViewList.
 */
class WebViewModel(
    val tag: String,
    val matrixWebView: WebView,
    val matrixAppView: CoreWebView,
    val coreInterface: CoreInterfaceImpl,
    val assetLoader: WebViewAssetLoader,
    val isSubWebView: Boolean,
)
