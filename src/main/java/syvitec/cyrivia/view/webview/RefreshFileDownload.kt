package syvitec.cyrivia.view.webview

import java.io.File
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * (*CyriViaWebView*) download the file to refresh.
 * @param file destination file.
 * @return download response.
 */
private suspend fun WMWebViewClient.RefreshFileDownload(file: File): Response<ResponseBody>? {
    val service = engineOptions.coreService ?: return null
    return  service.fileDownload(file.absolutePath.removePrefix(engineOptions.storagePath).removePrefix("/"))
}
