/*
 * Handles each HTTP response from a download flow: a successful one goes to
 * invokeDownloadFileInBackground with the fixed url and requestCode, and a failed status or a
 * thrown exception is reported as an error instead.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginException
import syvitec.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

class FileDownloadCollector(
    private val plugin: ContentsPlugin,
    private val requestUrl: String,
    private val fileDownload: ContentsPlugin.FileDownload,
    private val requestCode: Int
) :
FlowCollector<Response<ResponseBody>> {

  override suspend fun emit(value: Response<ResponseBody>) {
    handleResponse(value)
  }

  private suspend fun handleResponse(response:Response<ResponseBody>){
    try {
      if (response.isSuccessful) {
        invokeDownloadFileInBackground(
          plugin,
          requestUrl, response, fileDownload, requestCode
        )
      } else {
        // The notification keyed by requestCode is cancelled before the error callback because no
        // download follows.
        plugin.notificationManager?.cancel(requestCode)
        plugin.callbackContext?.error(
          CallbackStatus.NETWORK_RESPONSE_ERROR,
          "Network Error. code = ${response.code()}, message = ${response.message()}"
        )
      }
    }catch (e : Exception){
      // This also catches failures thrown from the background download call.
      dismissAndHandleException(
        plugin,
        fileDownload.isProgress,
        requestCode, PluginException(
          CallbackStatus.UNKNOWN,
          message = e.toString()
        )
      )
    }
  }
}
