/*
 * Runs when the POST download flow finishes: a null cause means a normal end and does nothing,
 * otherwise the cause's text is reported through cancelAndHandleException as
 * FILE_POST_DOWNLOAD_ERROR.
 */
package cyrivia.plugin.contents

import app.plugin.error.PluginError
import app.plugin.error.PluginException

internal fun filePostDownloadCompletionHandler(
  plugin: ContentsPlugin,
  requestCode: Int,
  it: Throwable?
) {
  it?.let {
    cancelAndHandleException(
      plugin, requestCode, PluginException(
        code = PluginError.FILE_POST_DOWNLOAD_ERROR,
        message = String.format(
          PluginError.FILE_POST_DOWNLOAD_ERROR.messageFormat, it.toString()
        )
      )
    )
  }
}
