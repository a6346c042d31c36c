package syvitec.cyrivia.view.webview

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * (*CyriViaWebView*) make response header map.
 * @param response server response.
 * @return response headers map.
 */
private suspend fun getResponseHeaderMap(response: Response<ResponseBody>): HashMap<String, String> {
    val rawHeaders = response.headers()
    val returnHeaders = hashMapOf<String, String>()
    for (i in 0 until rawHeaders.size) {
        returnHeaders[rawHeaders.name(i)] = rawHeaders.value(i)
    }
    return returnHeaders
}
