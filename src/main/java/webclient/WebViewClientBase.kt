package webclient

import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.AuthenticationToken
import syvitec.cyrivia.view.core.CoreAuthHttpHandlerImpl
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine
import org.json.JSONObject

/**
 * The engine's web view client: a failed page load goes to the host as the "onReceivedError" message.
 */
open class WebViewClientBase(val parentEngine: SystemWebViewEngine) : WebViewClient() {

    /**
     * Credentials for HTTP authentication, by host + realm.
     */
    val authenticationTokens = HashMap<String, AuthenticationToken>()

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        parentEngine.onPageFinished(url)
    }

    /**
     * Only a failure of the page itself is reported, as "onReceivedError" with errorCode,
     * description and url.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame != true) return
        val data = JSONObject()
        data.put("errorCode", error?.errorCode ?: ERROR_UNKNOWN)
        data.put("description", error?.description?.toString() ?: "")
        data.put("url", request.url.toString())
        parentEngine.pluginManager.postMessage("onReceivedError", data)
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
        val authHandler = CoreAuthHttpHandlerImpl(handler)
        val token = authenticationTokens[host.orEmpty() + realm.orEmpty()]
        if (token != null) {
            authHandler.proceed(token.userName, token.password)
        } else {
            authHandler.cancel()
        }
    }
}
