/*
 * Saves a finished download response to storage and reports the result. The file name comes first
 * and is reused for the storage entry, the toast and the view intent. On Android below Q, or with
 * legacy external storage, the body goes to a file prepared by StorageUtils. Otherwise it goes
 * into a MediaStore Downloads entry, replacing any entry with the same display name. Afterwards
 * the progress notification is cancelled, a toast may be shown, and the callback either gets url
 * and fileName or sees the result opened first.
 */
package cyrivia.plugin.contents

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.media.StorageUtils
import app.plugin.error.PluginException
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import retrofit2.Response
import java.io.File

@Suppress("DEPRECATION")
internal suspend fun CoroutineScope.downloadAfterProcess(
  fileDownload: ContentsPlugin.FileDownload,
  response: Response<ResponseBody>,
  plugin: ContentsPlugin,
  requestUrl: String,
  notificationId: Int
) {
  // An explicit fileName wins. Otherwise the name comes from Content-Disposition: for example,
  // `attachment; filename="dir/report.pdf"` gives report.pdf. A missing header, no filename= part,
  // or a failed require all fall through to the catch.
  val fileName = fileDownload.fileName ?: try {
    // download file default name
    val contentDisposition = response.headers()["Content-Disposition"]
    // Keeping only the text after the last slash keeps any folder part out of the name, and
    // require rejects empty, "." and "..".
    contentDisposition!!.split(";")
      .first { it.trim().contains("filename=") }.trim()
      .removePrefix("filename=")
      .removePrefix("\"")
      .removeSuffix("\"")
      .substringAfterLast('/')
      .also { require(it.isNotEmpty() && it != "." && it != "..") }
  } catch (e: Exception) {
    // The fallback is the last segment of the request path, so /files/a.zip gives a.zip.
    response.raw().request.url.encodedPath.split("/").last()
  }

  // outputFile is assigned only in the two file-based branches and is null for MediaStore, so
  // buildViewIntent must accept either a file or a Uri.
  val outputFile: File?
  var outputUri: Uri? = null
  when {
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
          // A null body makes the !! here throw before anything is written.
          outputFile = StorageUtils.prepareFile(plugin.pluginActivity.baseContext, response.headers(), requestUrl, fileName, fileDownload.location)
          StorageUtils.writeDownloadFile(outputFile, response.body()!!, plugin.callbackContext)
          outputUri = StorageUtils.getUriForFile(plugin.pluginActivity, outputFile)
      }
      Environment.isExternalStorageLegacy() -> {
          // if use Legacy in scoped storage
          outputFile = StorageUtils.prepareFile(plugin.pluginActivity, response.headers(), requestUrl, fileName, fileDownload.location)
          StorageUtils.writeDownloadFile(outputFile, response.body()!!, plugin.callbackContext)
          outputUri = StorageUtils.getUriForFile(plugin.pluginActivity, outputFile)
      }
      else -> {
          outputFile = null
          // Create a new Media File URI
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // In this branch the file always lands in Downloads, and requestUrl and
            // fileDownload.location are not used.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/")
          }
          val downloadDispatcher = Dispatchers.IO
          val contentResolver = plugin.pluginActivity.contentResolver
          if (contentResolver != null) {
              val relativeLocation = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
              val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
              val context = plugin.pluginActivity.applicationContext
              var isOverwrite = false
              // Scans every Downloads row the resolver returns, looking for an exact,
              // case-sensitive display-name match. The first match wins.
              val cursor = context.contentResolver.query(relativeLocation, projection, null, null, null)
              cursor?.use {
                  val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                  val displayNameColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                  while (it.moveToNext()) {
                      val id = it.getLong(idColumn)
                      val displayName = it.getString(displayNameColumn)

                      if (fileName == displayName) {
                          isOverwrite = true
                          outputUri = ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), id)
                          break
                      }
                  }
              }
              // an entry with the same name already exists: truncate and overwrite it
              if (isOverwrite) {
                  // Mode "rwt" truncates the existing entry, so a longer old file leaves no
                  // trailing bytes. await suspends until the write finishes and rethrows any write
                  // failure.
                  async(downloadDispatcher) {
                      contentResolver.openOutputStream(outputUri!!, "rwt").use { output ->
                          IOUtils.write(response.body()!!.bytes(), output)
                      }
                  }.await()
              } else {
                  // A name clash raised by the provider as SQLiteConstraintException is turned
                  // into a PluginException for the caller.
                  outputUri = try {
                      contentResolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), values)
                  } catch(e: SQLiteConstraintException) {
                      throw PluginException(CallbackStatus.EXCEPTION, message = e.toString())
                  }
                  // bytes() reads the whole body into memory before writing it.
                  async(downloadDispatcher) {
                      contentResolver.openOutputStream(outputUri!!)?.use { output ->
                          IOUtils.write(response.body()!!.bytes(), output)
                      }
                  }.await()
              }
          }
      }
  }

  // The notification is cancelled only when a progress notification was requested.
  if (fileDownload.isProgress) plugin.notificationManager?.cancel(notificationId)

  // The toast is launched on Main as a child of this scope, and its format string gets the file
  // name.
  if (fileDownload.isNotify) this.launch(Dispatchers.Main) {
    val formatter = plugin.pluginActivity.resources.getString(ContentsPlugin.resourceId(plugin, "action_download_complete", "string"))
    CommonUtils.showToast(String.format(formatter, fileName))
  }

  // Success is sent only after startActivity returns. If no app can open the file, the caller gets
  // a PluginException instead of success.
  if (fileDownload.isOpen) {
    val intent = StorageUtils.buildViewIntent(fileName, outputFile, outputUri)
    try {
      plugin.pluginActivity.startActivity(intent)
      plugin.callbackContext?.success(JSONObject().put("url", requestUrl).put("fileName", fileName))
    } catch (e: ActivityNotFoundException) {
      throw PluginException(CallbackStatus.EXCEPTION, message = "Unsupported file type (Reason = " + e.localizedMessage)
    }
  } else {
    plugin.callbackContext?.success(JSONObject().put("url", requestUrl).put("fileName", fileName))
  }
}

/**
 * Saves a successful download off the main thread, then opens or answers as downloadAfterProcess does.
 */
internal suspend fun invokeDownloadFileInBackground(
  plugin: ContentsPlugin,
  requestUrl: String,
  response: Response<ResponseBody>,
  fileDownload: ContentsPlugin.FileDownload,
  notificationId: Int
) = withContext(Dispatchers.IO) {
  // withContext returns only after its children, including the toast job, have completed.
  downloadAfterProcess(fileDownload, response, plugin, requestUrl, notificationId)
}
