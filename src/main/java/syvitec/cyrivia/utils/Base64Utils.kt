/*
 * Encodes raw bytes, content-URI images and bitmaps as Base64 off the main thread, optionally with
 * a data-URI prefix; image paths re-compress to JPEG first.
 */
package syvitec.cyrivia.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object Base64Utils {

    /**
     * The mime type goes into the prefix unchecked; NO_WRAP keeps the Base64 text on one line.
     */
    suspend fun byteArrayToBase64String(
        mimeType: String,
        byteArray: ByteArray,
    ): String = withContext(Dispatchers.IO) {
        "data:" + mimeType + ";base64, " + Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    suspend fun makeBase64FromFileUri(ctx: Context, uri: Uri): String {
        val imageByteArray = withContext(Dispatchers.IO) {
            val inputStream = async(Dispatchers.IO) {
                ctx.contentResolver.openInputStream(uri)
            }.await()
            // A null stream or undecodable data gives a null bitmap, so the encoded payload is
            // empty.
            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            ByteArrayOutputStream().also { stream ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            }.toByteArray()
        }

        val encodedStr = withContext(Dispatchers.Default) {
            Base64.encodeToString(imageByteArray, Base64.NO_WRAP)
        }

        // The prefix uses the resolver's reported type even though the bytes are JPEG.
        val type = ctx.contentResolver.getType(uri)
        return "data:$type;base64, ${encodedStr.trim()}"

    }

    suspend fun makeBitmapBase64(
        bitmap: Bitmap?,
        quality: Int?,
    ): String = withContext(Dispatchers.IO) {
        // A null bitmap encodes to an empty string; a null quality throws at the assertion.
        Base64.encodeToString(ByteArrayOutputStream().also { stream ->
            bitmap?.compress(
                Bitmap.CompressFormat.JPEG,
                quality!!,
                stream
            )
        }.toByteArray(), Base64.NO_WRAP)
    }

}
