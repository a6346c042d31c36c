package syvitec.cyrivia.view.webview

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * (*CyriViaWebView*) send get resource to server
 * @param path requested file path.
 * @param headers http headers.
 * @param params request parameters.
 * @return server response.
 */
private suspend fun WMWebViewClient.ServerResponseRequest(path: String, headers: HashMap<String, String>, params: HashMap<String, String>): Response<ResponseBody>? {
    val service = engineOptions.coreService ?: return null
    return service.getResponseFromServer(
        path.removePrefix(engineOptions.storagePath).removePrefix("/"), headers, params
    )
}
