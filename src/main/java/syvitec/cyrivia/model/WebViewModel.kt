package syvitec.cyrivia.model

import android.webkit.WebView
import assetloader.AssetLoader
import syvitec.cyrivia.view.core.CoreInterface2
import syvitec.cyrivia.view.core.CoreWebView

/**
 * One web view made by makeWebView, as kept in CyriViaData.webViewList.
 */
class WebViewModel(
    val tag: String,
    val matrixWebView: WebView,
    val matrixAppView: CoreWebView,
    val coreInterface: CoreInterface2,
    val assetLoader: AssetLoader,
    val isSubWebView: Boolean,
)
