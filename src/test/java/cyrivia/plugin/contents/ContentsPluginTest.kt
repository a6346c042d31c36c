/*
 * Exercises ContentsPlugin's file pick, image pick and file download actions through a launched
 * PluginPage under Robolectric. The pick actions start an activity for result. The helpers read
 * that intent from the activity's shadow and feed a result back, after which page.answer yields
 * the plugin's reply. Downloads are served from the stub server's files under stubs/server/data. A
 * shadow content resolver captures the bytes written into the MediaStore Downloads row and the
 * display name that row was inserted with. The last test checks the codes answered for missing,
 * wrongly typed or absent arguments.
 */
package cyrivia.plugin.contents

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import app.media.StorageUtils
import okhttp3.Headers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.PluginPage
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentsPluginTest {

    /**
     * getNextStartedActivityForResult takes the intent off the shadow's queue, so each call needs
     * a fresh picker launch before it.
     */
    private fun PluginPage.pickerIntent(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Answers the pending picker with resultCode and data, as the system does when the picker
     * returns.
     */
    private fun PluginPage.pickResult(resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(pickerIntent(), resultCode, data)

    @Test
    fun filePickOpensThePickerAndAnswersTheFileOrTheCancel() {
        val page = PluginPage.launch()
        val id = page.exec("ContentsPlugin", "filePick", "{}")
        val picker = page.pickerIntent()
        // filePick with no options opens a picker for any type of openable document.
        assertEquals("*/*", picker.type)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        // The chosen document's URI comes back unchanged as fileUri.
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/document/42")))
        val file = page.answer(id)!!
        assertEquals(1000, file.getInt("statusCode"))
        assertEquals("content://docs/document/42", file.getJSONObject("data").getString("fileUri"))

        val cancelled = page.exec("ContentsPlugin", "filePick", """{"multiselect":true}""")
        // A cancelled picker answers 2021, here for a multiselect request with no result intent.
        page.pickResult(Activity.RESULT_CANCELED, null)
        assertEquals(2021, page.answer(cancelled)!!.getInt("statusCode"))
    }

    @Test
    fun imagePickAnswersTheImageAsBase64() {
        val page = PluginPage.launch()
        val id = page.exec("ContentsPlugin", "imagePick", """{"multiselect":false,"maxcount":1,"camera":false,"cameraOptions":""}""")
        val picker = page.pickerIntent()
        assertEquals("image/*", picker.type)
        // Registers GalleryProvider under the gallery authority, so the content URI below resolves
        // to its PNG.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        val uri = Uri.parse("content://gallery/pier.png")
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        val answer = page.answer(id)!!
        assertEquals(1000, answer.getInt("statusCode"))
        val image = answer.getJSONObject("data").getString("image")
        // The separator is ";base64, " with a space after the comma, and the test splits on
        // exactly that text.
        assertTrue(image, image.startsWith("data:") && image.contains(";base64, "))
        val jpeg = Base64.decode(image.substringAfter(";base64, "), Base64.DEFAULT)
        // The provider serves a PNG, yet the decoded bytes start with FF D8, the start of a JPEG,
        // so the image comes back re-encoded.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
    }

    /** A gallery app's provider: it serves a 4x4 PNG as a file descriptor, as media apps serve pictures. */
    class GalleryProvider : ContentProvider() {
        /**
         * Each call writes a new temporary PNG and opens it read-only. The uri and mode are not
         * read, so every path under the authority yields the same 4x4 image.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("pier", ".png")
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * The remaining overrides return null or 0, so the provider answers no rows and accepts no
         * changes.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    /** Where the download lands (MediaStore Downloads on this SDK): the stream the app writes into. */
    private fun PluginPage.downloadTarget(): ByteArrayOutputStream {
        // The insert id is reset to 0 so that the first inserted Downloads row ends in 1, which is
        // the URI the stream below is registered for.
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        return ByteArrayOutputStream().also {
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), "1"), it)
        }
    }

    /**
     * Reads DISPLAY_NAME from the last insert the shadow resolver saw, which is the name the
     * download was saved under.
     */
    private fun PluginPage.savedName(): String =
        shadowOf(activity.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)

    @Test
    fun fileDownloadGetSavesTheFileWithItsNotification() {
        val page = PluginPage.launch()
        val saved = page.downloadTarget()
        val manager = page.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The request uses a relative url with get, progress and notify. The answer reports the
        // url resolved under the context path /cyrivia-app.
        val id = page.exec("ContentsPlugin", "fileDownload", """{"url":"css/app.css","requestType":"get","progress":true,"notify":true}""")
        val answer = page.answer(id)!!
        assertEquals(1000, answer.getInt("statusCode"))
        assertEquals("/cyrivia-app/css/app.css", answer.getJSONObject("data").getString("url"))
        assertEquals("app.css", answer.getJSONObject("data").getString("fileName"))
        assertEquals("app.css", page.savedName())
        // The saved bytes equal the stub's file under refresh/css, so that folder serves the
        // relative url.
        assertArrayEquals(File("stubs/server/data/cyrivia-app/refresh/css/app.css").readBytes(), saved.toByteArray())
        // the progress notification was posted on its channel, and is gone once the file is saved
        assertTrue(manager.getNotificationChannel("fileDownloadChannel") != null)
        // Once the download is saved, no notification is left, though its channel stays
        // registered.
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals("app.css has been downloaded.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileDownloadGetTakesAQueryWithABareKeyAndATrailingAmpersand() {
        val page = PluginPage.launch()
        val saved = page.downloadTarget()
        // A query with a bare key and a trailing ampersand still answers 1000 and saves the same
        // bytes.
        assertEquals(1000, page.call("ContentsPlugin", "fileDownload", """{"url":"css/app.css?v=2&fresh&","requestType":"get"}""").getInt("statusCode"))
        assertArrayEquals(File("stubs/server/data/cyrivia-app/refresh/css/app.css").readBytes(), saved.toByteArray())
    }

    @Test
    fun aFilePreparedWithoutANameTakesTheUrlsLastSegment() {
        // With empty headers and both trailing arguments null, the file name falls back to the
        // last segment of the url path.
        val file = StorageUtils.prepareFile(RuntimeEnvironment.getApplication(), Headers.headersOf(), "/cyrivia-app/css/app.css", null, null)
        assertEquals("app.css", file.name)
    }

    @Test
    fun fileDownloadPostSavesTheFileUnderItsName() {
        val page = PluginPage.launch()
        val saved = page.downloadTarget()
        // POST here and post further down are both treated as a POST, which needs fileName, so
        // requestType is matched regardless of case.
        val answer = page.call("ContentsPlugin", "fileDownload", """{"url":"js/app.js","requestType":"POST","fileName":"posted.js","data":{"q":1}}""")
        assertEquals(1000, answer.getInt("statusCode"))
        // For a POST the url is echoed as given, while the get case came back with the context
        // path prefixed.
        assertEquals("js/app.js", answer.getJSONObject("data").getString("url"))
        assertEquals("posted.js", answer.getJSONObject("data").getString("fileName"))
        assertEquals("posted.js", page.savedName())
        assertArrayEquals(File("stubs/server/data/cyrivia-app/refresh/js/app.js").readBytes(), saved.toByteArray())
    }

    @Test
    fun missingOrWrongTypedParametersAreAnswered() {
        val page = PluginPage.launch()
        // no url; a POST without fileName
        assertEquals(1100, page.call("ContentsPlugin", "fileDownload", """{"requestType":"get"}""").getInt("statusCode"))
        assertEquals(1100, page.call("ContentsPlugin", "fileDownload", """{"url":"js/app.js","requestType":"post"}""").getInt("statusCode"))
        // a request type that is neither get nor post; a number that is text
        assertEquals(2001, page.call("ContentsPlugin", "fileDownload", """{"url":"js/app.js","requestType":"put"}""").getInt("statusCode"))
        // no request type; no arguments at all
        assertEquals(2001, page.call("ContentsPlugin", "fileDownload", """{"url":"js/app.js"}""").getInt("statusCode"))
        // Empty text answers 1600 while an object lacking requestType answers 2001, so a parse
        // failure is told apart from a bad value.
        assertEquals(1600, page.call("ContentsPlugin", "fileDownload", "").getInt("statusCode"))
        assertEquals(1600, page.call("ContentsPlugin", "imagePick", "null").getInt("statusCode"))
        // maxcount given as text answers 1600, like unparseable input, rather than 2001.
        assertEquals(1600, page.call("ContentsPlugin", "imagePick", """{"maxcount":"many"}""").getInt("statusCode"))
    }
}
