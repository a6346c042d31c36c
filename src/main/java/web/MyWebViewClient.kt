package web

import android.webkit.WebView
import syvitec.cyrivia.view.webview.WMWebViewClient

/**
 * 앱의 WebViewClient: the SDK's WMWebViewClient for this web view, so request serving and the bridge
 * stay as the SDK set them up.
 */
class MyWebViewClient(view: WebView) : WMWebViewClient(view)
