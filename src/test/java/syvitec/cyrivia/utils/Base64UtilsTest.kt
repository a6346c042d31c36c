/*
 * Checks that Base64Utils.makeBase64FromFileUri reads a content URI through the ContentResolver,
 * returns a base64 data string, and closes the stream it opened.
 */
package syvitec.cyrivia.utils

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class Base64UtilsTest {

    @Test
    fun contentUriIsEncodedAndItsStreamClosed() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://docs/image/7")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        var closed = false
        // The overridden close records the call without closing anything, so the test can tell
        // whether makeBase64FromFileUri closed the stream.
        shadowOf(app.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(png) {
            override fun close() { closed = true }
        })
        val image = runBlocking { Base64Utils.makeBase64FromFileUri(app, uri) }
        // The image string doubles as the failure message, so a failed match prints the whole
        // result.
        assertTrue(image, image.contains(";base64, /9j/"))
        assertTrue(closed)
    }
}
