package cyrivia.plugin.contents

import syvitec.cyrivia.utils.WLog
import java.net.URL
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion

internal suspend fun fileGetDownloadCoroutine(
  downloadUrl: String,
  fileDownload: ContentsPlugin.FileDownload,
  plugin: ContentsPlugin,
  parameters: HashMap<String, String>,
  requestCode: Int
) {
  val uri = URL(downloadUrl)
  val queryParams = uri.query
  if (queryParams != null) {
    // Pairs go into the caller's map raw, not URL-decoded, and a repeated key keeps its last
    // value. A key without "=" gets an empty value, and empty pieces ("a=1&") are skipped.
    for (it in queryParams.split("&")) {
      if (it.isEmpty()) continue
      val param = it.split("=", limit = 2)
      parameters[param[0]] = param.getOrElse(1) { "" }
    }
  }
  // An absolute url loses its query part; anything else falls back to the path
  val requestUrl = fileDownload.url?.let { url ->
    if (url.startsWith("http")) {
      if (uri.query.isNullOrEmpty()) {
        url
      } else {
        url.removeSuffix(uri.query).removeSuffix("?")
      }
    } else {
      uri.path
    }
  } ?: uri.path
  WLog.d(ContentsPlugin.TAG, "fileGetDownload requestUrl = $requestUrl")
  WLog.d(ContentsPlugin.TAG, "fileGetDownload path = ${uri.path}")
  WLog.d(ContentsPlugin.TAG, "fileGetDownload queryParam = ${uri.query}")
  // onCompletion sits after catch, so it also sees collector failures but gets no cause for errors
  // that catch handled.
  ContentsPlugin.retrofitModuleOf(plugin).fileDownloadGet(requestUrl, parameters)
    .catch { reportFileGetDownloadError(plugin, fileDownload, requestCode, it) }
    .onCompletion { reportFileGetDownloadErrorIfAny(plugin, fileDownload, requestCode, it) }
    .collect(
      FileDownloadCollector(
        plugin,
        requestUrl,
        fileDownload,
        requestCode
      )
    )
}
