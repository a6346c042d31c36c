/*
 * Deletes the named entry under the app's external files directory through the matrix and always
 * returns true, whatever the deletion does.
 */
package syvitec.cyrivia

import java.io.File

class ResetExternalStorageTask(private val matrix: CyriVia, private val fileName: String) {
    operator fun invoke(): Boolean {
        val externalPath = matrix.context.getExternalFilesDir(null)?.absolutePath + File.separator + fileName
        matrix.deleteDirectory(File(externalPath), "failed to delete external file")
        return true
    }
}
