/*
 * Checks that MimeTypeUtils.getMimeType takes the type from the text after the file name's last
 * dot, in upper or lower case, for names, File objects and full paths.
 */
package syvitec.cyrivia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class MimeTypeUtilsTest {

    @Test
    fun theExtensionIsTheFileNamesLastPartInAnyCase() {
        assertEquals("application/pdf", MimeTypeUtils.getMimeType("report.v2.pdf"))
        assertEquals("application/pdf", MimeTypeUtils.getMimeType(File("report.v2.pdf")))
        // The dot in the folder name app.v2 does not count; only the name after the last slash
        // gives html.
        assertEquals("text/html", MimeTypeUtils.getMimeType("/data/app.v2/page.html"))
        assertEquals("image/png", MimeTypeUtils.getMimeType("PHOTO.PNG"))
    }

    @Test
    fun jpegAndZipGetTheirStandardTypes() {
        assertEquals("image/jpeg", MimeTypeUtils.getMimeType("photo.jpg"))
        assertEquals("application/zip", MimeTypeUtils.getMimeType("archive.zip"))
    }
}
