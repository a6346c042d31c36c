/*
 * Wraps any download failure in a FILE_GET_DOWNLOAD_ERROR exception carrying the throwable's text,
 * and passes it with the progress flag and notification id to dismissAndHandleException.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginException
import app.plugin.error.PluginError

internal fun reportFileGetDownloadError(
  plugin: ContentsPlugin,
  fileDownload: ContentsPlugin.FileDownload,
  notificationId: Int,
  throwable: Throwable
) {
  ContentsPlugin.dismissAndHandleException(
    plugin, fileDownload.isProgress, notificationId,
    PluginException(code = PluginError.FILE_GET_DOWNLOAD_ERROR,
      message = String.format(PluginError.FILE_GET_DOWNLOAD_ERROR.message, throwable.toString()))
  )
}
