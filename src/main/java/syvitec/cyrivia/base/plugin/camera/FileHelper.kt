package syvitec.cyrivia.base.plugin.camera

import android.net.Uri
import syvitec.cyrivia.view.core.CoreInterface
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object FileHelper {
    private const val ASSET_PREFIX = "file:///android_asset/"

    /**
     * Opens a "content:" uri through the content resolver, a "file:///android_asset/" uri from the
     * assets, and anything else ("file://" uri or plain path) as a file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getInputStreamFromUriString(uriString: String, coreInterface: CoreInterface): InputStream? {
        return when {
            uriString.startsWith("content:") ->
                coreInterface.activity.contentResolver.openInputStream(Uri.parse(uriString))
            uriString.startsWith(ASSET_PREFIX) ->
                coreInterface.activity.assets.open(uriString.removePrefix(ASSET_PREFIX))
            else -> FileInputStream(uriString.removePrefix("file://"))
        }
    }
}
