/*
 * Reads the image behind a content URI on the IO dispatcher, decodes it, re-compresses it as JPEG
 * at quality 50 and Base64-encodes the bytes without line wrapping on the Default dispatcher. It
 * returns a data-URI string whose type is whatever MIME type the content resolver reports for the
 * URI.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

object ImageUtils {
    suspend fun makeBase64FromFileUri(ctx: Context, uri: Uri): String {
        val bytes = withContext(Dispatchers.IO) {
            val inputStream = async(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri) }
                .await()

            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            val stream = ByteArrayOutputStream()

            // If the stream could not be opened or decoded, bitmap is null, nothing is written and
            // the Base64 payload comes out empty.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, stream)

            stream.toByteArray()
        }

        val encodedStr = withContext(Dispatchers.Default) {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        return "data:${ctx.contentResolver.getType(uri)};base64, ${encodedStr.trim()}"
    }
}
