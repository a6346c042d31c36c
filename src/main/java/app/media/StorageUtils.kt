/*
 * Picks download destination files, writes response bodies into them and builds intents for
 * opening them. Callers run prepareFile first, then writeDownloadFile, then getUriForFile and
 * buildViewIntent. Every destination path is checked against a base folder through canonical
 * paths, and a path that leaves its base throws SecurityException.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

object StorageUtils {

    /**
     * Without a location, files go to the app's external Downloads folder. With one, the location
     * is resolved under the external storage root.
     */
    private fun resolveFile(
        ctx: Context,
        fileName: String?,
        location: String?
    ): File = when (location) {
        null -> {
            val base = "${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}"
            requireInside(File(base), File("${base}/${fileName}"))
        }

        else -> {
            val root = Environment.getExternalStorageDirectory().absolutePath
            val dir = requireInside(File(root), File("${root}/${location}"))
            // The location folder is checked on its own first, so a location that climbs above the
            // root is rejected even when fileName would lead back inside.
            requireInside(dir, File("${root}/${location}/${fileName}"))
        }
    }

    /**
     * canonicalPath resolves "..", "." and symlinks before the comparison. The trailing separator
     * stops "/a/b" from accepting "/a/bc". The base itself is accepted.
     */
    private fun requireInside(base: File, target: File): File {
        val basePath = base.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val targetPath = target.canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(prefix)) {
            throw SecurityException("Path is outside of its base folder")
        }
        return target
    }

    /**
     * Returns the launched Job, so callers join it to know when the write ends. destFile must be
     * non-null. The whole body is read into memory by bytes().
     */
    suspend fun writeDownloadFile(
        destFile: File?,
        responseBody: ResponseBody,
        callbackContext: CallbackContext?
    ): Job = withContext(Dispatchers.IO) {
        launch(Dispatchers.IO) {
            var outputStream: FileOutputStream? = null

            try {
                outputStream = destFile!!.outputStream()

                IOUtils.write(responseBody.bytes(), outputStream)
            } catch (ie: IOException) {
                // Only IOExceptions are reported to the callback, with EXCEPTION status.
                callbackContext?.error(CallbackStatus.EXCEPTION, ie.localizedMessage)
            } finally {
                outputStream?.close()
            }
        }
    }

    fun prepareFile(
        ctx: Context,
        headers: Headers,
        requestUrl: String,
        fileName: String?,
        location: String?
    ): File {
        // Without a fileName, the last path segment of the request URL names the file.
        val destFile = fileName?.let { resolveFile(ctx, fileName, location) }
            ?: resolveFile(ctx, Uri.parse(requestUrl).lastPathSegment, location)

        // Creates any missing parent folders before the file is written.
        if (false == destFile.parentFile?.exists()!!) destFile.parentFile?.mkdirs()

        return destFile
    }

    fun buildViewIntent(
        fileName: String?,
        destFile: File?,
        destFileUri: Uri?
    ): Intent {
        val mimeTypeMap = MimeTypeMap.getSingleton()

        // When destFile is null, fileName must be non-null, because its extension picks the MIME
        // type.
        val mimeType =
            if (null == destFile) mimeTypeMap.getMimeTypeFromExtension(extractExtension(fileName!!))
            else mimeTypeMap.getMimeTypeFromExtension(extractExtension(destFile.absolutePath))

        val intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(destFileUri, mimeType)
        // Lets the app receiving the intent read the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        return intent
    }

    /**
     * The authority is the package name plus ".provider", which must match a FileProvider declared
     * by the app.
     */
    fun getUriForFile(ctx: Context, destFile: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.applicationContext?.packageName}.provider", destFile)

    private fun extractExtension(path: String): String? {
        val url = if (-1 < path.indexOf("?")) path.substring(0, path.indexOf("?")) else path
        return if (-1 == url.lastIndexOf(".")) null
        else url.substring(url.lastIndexOf(".") + 1).let {
            if (-1 < it.indexOf("%")) it.substring(0, it.indexOf("%")) else it
        }.let {
            if (-1 < it.indexOf("/")) it.substring(0, it.indexOf("/")) else it
        }.lowercase(Locale.ROOT)
    }
}
