/*
 * Handles each HTTP response from the POST download flow: a success starts the background save
 * with fileDownload.url, and a failed status or any thrown exception goes to
 * cancelAndHandleException with requestCode.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginException
import syvitec.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

class FilePostDownloadCollector(
    private val plugin: ContentsPlugin,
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
        // fileDownload.url must be non-null here; if it is null, the !! throws and the catch below
        // reports it as UNKNOWN.
        invokeDownloadFileInBackground(plugin, fileDownload.url!!, response, fileDownload, requestCode)
      } else {
        cancelAndHandleException(
          plugin, requestCode, PluginException(
            CallbackStatus.NETWORK_RESPONSE_ERROR,
            message = "Network Error. code = ${response.code()}, message = ${response.message()}"
          )
        )
      }
    }catch (e : Exception){
      cancelAndHandleException(
        plugin, requestCode, PluginException(
          CallbackStatus.UNKNOWN,
          message = e.toString()
        )
      )
    }
  }
}
