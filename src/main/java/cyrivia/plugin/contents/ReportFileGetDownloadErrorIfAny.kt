/*
 * Does nothing for a null throwable. For any other throwable it builds a FILE_GET_DOWNLOAD_ERROR
 * exception from its text and sends it through dismissAndHandleException with the progress flag
 * and notification id.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginException
import app.plugin.error.PluginError

internal fun reportFileGetDownloadErrorIfAny(
  plugin: ContentsPlugin,
  fileDownload: ContentsPlugin.FileDownload,
  notificationId: Int,
  throwable: Throwable?
) {
  throwable?.let {
    ContentsPlugin.dismissAndHandleException(
      plugin, fileDownload.isProgress, notificationId,
      PluginException(code = PluginError.FILE_GET_DOWNLOAD_ERROR,
        message = String.format(PluginError.FILE_GET_DOWNLOAD_ERROR.message, throwable.toString()))
    )
  }
}
