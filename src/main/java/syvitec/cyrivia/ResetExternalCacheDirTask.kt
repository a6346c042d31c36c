/*
 * Deletes the external cache directory if one is available, skips a null directory, and always
 * returns true.
 */
package syvitec.cyrivia

class ResetExternalCacheDirTask(private val matrix: CyriVia) {
    operator fun invoke(): Boolean {
        matrix.context.externalCacheDir?.let {
            matrix.deleteDirectory(it, "failed to delete external cache file")
        }
        return true
    }
}
