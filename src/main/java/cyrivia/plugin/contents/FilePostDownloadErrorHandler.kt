/*
 * The throwable is non-null, so this always reports: its text becomes a FILE_POST_DOWNLOAD_ERROR
 * PluginException passed with requestCode to cancelAndHandleException.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginError
import app.plugin.error.PluginException

internal fun filePostDownloadErrorHandler(
  plugin: ContentsPlugin,
  requestCode: Int,
  it: Throwable
) {
  cancelAndHandleException(
    plugin, requestCode, PluginException(
      code = PluginError.FILE_POST_DOWNLOAD_ERROR,
      message = String.format(
        PluginError.FILE_POST_DOWNLOAD_ERROR.messageFormat, it.toString()
      )
    )
  )
}
