package web

import android.webkit.WebView
import syvitec.cyrivia.view.webview.WMChromeClient

/**
 * 앱의 WebChromeClient: the SDK's WMChromeClient for this web view, so the file chooser and its
 * permission flow stay.
 */
class MyWebChromeClient(view: WebView) : WMChromeClient(view)
