package syvitec.cyrivia.extension

import android.webkit.WebView
import syvitec.cyrivia.config.CyriViaData

object WebViewExt {
    /**
     * Loads the part of url before "?" by POST, with the query string as the form body.
     */
    fun loadPostUrl(webView: WebView, url: String) {
        val parts = url.split("?", limit = 2)
        val postData = if (parts.size > 1) parts[1] else ""
        webView.postUrl(parts[0], postData.toByteArray(Charsets.UTF_8))
    }
}

/**
 * Loads the start page of the server config into this web view: from the server, or from local
 * storage when offline.
 */
fun WebView.loadStartPage() {
    val model = CyriViaData.webViewList.single { it.matrixWebView === this }
    val options = CyriViaData.cyriVia?.getCurrentEngineOptions(model.tag) ?: return
    val startPage = options.serverConfig?.matrixConfig?.startPage.orEmpty().removePrefix("/")
    val url = if (options.isOffline) {
        "file://" + options.storagePath + "/" + startPage
    } else {
        options.realServerUrl.orEmpty() + startPage
    }
    loadUrl(url)
}
