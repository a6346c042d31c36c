/*
 * Deletes an existing file that isRefreshTarget accepts when its SHA-1 digest differs from the
 * hash recorded for it in refreshHashList; entries are matched by the file's path relative to
 * engineOptions.storagePath.
 */
package syvitec.cyrivia.view.webview

import syvitec.cyrivia.utils.CryptoHelper
import syvitec.cyrivia.utils.WLog
import java.io.File

/**
 * (*CyriViaWebView*) get resource file integrity check.
 * @param file destination file to check.
 */
@Suppress("KotlinConstantConditions")
internal suspend fun WMWebViewClient.checkIfFileIntegrityTarget(file: File) {
    if (file.exists()) {
        val path = file.absolutePath
        if (isRefreshTarget(path)) {
            refreshHashList?.filter {
                when {
                    // Leading separators are stripped on both sides, so an entry "/js/a.js"
                    // matches a file at storagePath + "/js/a.js".
                    it.filePath.removePrefix(File.separator) == file.absolutePath.removePrefix(engineOptions.storagePath).removePrefix(File.separator) -> true
                    else -> false
                }
            }?.forEach {
                // The file is read and hashed once for each matching entry.
                val fileBytes = file.readBytes()
                val hashCode = CryptoHelper.HASH.sha1(fileBytes)
                if (it.hash != hashCode) {
                    file.delete()
                    WLog.d(
                        "CyriViaWebView", "File Hash is Different. Target ${file.absolutePath} is deleted."
                    )
                }
            }
        }
    }
}
