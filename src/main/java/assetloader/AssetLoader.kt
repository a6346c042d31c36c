package assetloader

import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

/**
 * The one asset loader of the engine: androidx's WebViewAssetLoader (CommonUtils.makeWebViewAssetLoader).
 */
typealias AssetLoader = WebViewAssetLoader

/**
 * The app's asset or resource for a URL of the loader's domain, or null to let the WebView load it.
 */
fun AssetLoader.load(url: Uri): WebResourceResponse? = shouldInterceptRequest(url)
