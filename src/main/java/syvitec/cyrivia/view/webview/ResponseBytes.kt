package syvitec.cyrivia.view.webview

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * (*CyriViaWebView*) read the response body bytes.
 * @param response response of user request.
 * @return response body bytes.
 */
private suspend fun ResponseBytes(response: Response<ResponseBody>): ByteArray? {
    return response.body()?.bytes()
}
