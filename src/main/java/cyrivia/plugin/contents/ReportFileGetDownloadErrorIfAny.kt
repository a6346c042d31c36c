package cyrivia.plugin.contents

import app.plugin.error.PluginException as CallbackException
import app.plugin.error.PluginError as ContentsError

/**
 * A null throwable means the download succeeded, so nothing is reported.
 */
internal fun reportFileGetDownloadErrorIfAny(
  plugin: ContentsPlugin,
  fileDownload: ContentsPlugin.FileDownload,
  notificationId: Int,
  throwable: Throwable?
) {
  throwable?.let {
    ContentsPlugin.dismissAndHandleException(
      plugin, fileDownload.isProgress, notificationId,
      CallbackException(code = ContentsError.FILE_GET_DOWNLOAD_ERROR,
        message = String.format(ContentsError.FILE_GET_DOWNLOAD_ERROR.message, throwable.toString()))
    )
  }
}
