/*
 * Deletes the app's cache directory through the matrix and always reports true.
 */
package syvitec.cyrivia

class ResetCacheDirTask(private val matrix: CyriVia) {
    operator fun invoke(): Boolean {
        matrix.deleteDirectory(matrix.context.cacheDir, "failed to delete cache file")
        return true
    }
}
