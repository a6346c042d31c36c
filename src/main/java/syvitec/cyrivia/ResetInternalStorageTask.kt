/*
 * Deletes the named entry under the app's code cache directory, built from its canonical path, and
 * always returns true whatever the deletion does.
 */
package syvitec.cyrivia

import androidx.core.content.ContextCompat

import java.io.File

class ResetInternalStorageTask(private val matrix: CyriVia, private val fileName: String) {
    operator fun invoke(): Boolean {
        val internalPath = ContextCompat.getCodeCacheDir(matrix.context)?.canonicalPath + File.separator + fileName
        matrix.deleteDirectory(File(internalPath), "failed to delete internal file")
        return true
    }
}
