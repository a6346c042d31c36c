/*
 * Turns a file picker's activity result into a callback or a PluginException. Several picks in
 * clipData become a JSON array of uri strings, and a single pick becomes a JSON object under
 * fileUri. A non-OK result code throws FILE_PICKER_CANCEL, and a missing intent or uri throws
 * FILE_PICKER_ERROR.
 */
package cyrivia.plugin.contents

import android.app.Activity
import android.content.Intent
import app.plugin.error.PluginError
import app.plugin.error.PluginException
import org.json.JSONArray
import org.json.JSONObject

internal fun filePickerResultHandler(resultCode : Int, data : Intent?, plugin: ContentsPlugin){
  if (resultCode == Activity.RESULT_OK){
    if (data != null){
      // This is checked first, so clipData wins over data when both are set.
      if (data.clipData != null){
        val array = JSONArray()
        data.clipData?.let { clipData ->
          for (i in 0 until clipData.itemCount) {
            array.put("${clipData.getItemAt(i).uri}")
          }
        } ?: throw PluginException(
          code = PluginError.FILE_PICKER_ERROR,
          message = String.format(PluginError.FILE_PICKER_ERROR.messageFormat, "clipData is null")
        )
        plugin.callbackContext?.success(array)
      }else{
        // url stays null when either the uri or the callbackContext is missing, and that leads to
        // the throw below.
        var url : String? = null
        data.data?.let { uri->
          plugin.callbackContext?.let {callbackContext->
            url = uri.toString()
            callbackContext.success(
              JSONObject()
                .put("fileUri", uri))
          }
        }
        if (url == null){
          throw PluginException(
            code = PluginError.FILE_PICKER_ERROR,
            message = String.format(PluginError.FILE_PICKER_ERROR.messageFormat, "file uri is null")
          )
        }
      }
    }else{
      throw PluginException(
        code = PluginError.FILE_PICKER_ERROR,
        message = String.format(PluginError.FILE_PICKER_ERROR.messageFormat, "intent is null")
      )
    }
  }else{
    throw PluginException(
      code = PluginError.FILE_PICKER_CANCEL
    )
  }
}
