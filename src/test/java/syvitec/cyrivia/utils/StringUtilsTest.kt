/*
 * Runs under Robolectric and checks two helpers: StringUtils.getRecentEngineVersion, which keeps
 * the newer of two engine versions, and MimeTypeUtils' fallback for a name without an extension.
 */
package syvitec.cyrivia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringUtilsTest {

    @Test
    fun recentEngineVersionComparesPrefixThenMainThenSub() {
        // the engine update keeps the newer of the stored and the server's version
        assertEquals("5.0_2.3000", StringUtils.getRecentEngineVersion("5.0_2.2999", "5.0_2.3000"))
        assertEquals("5.0_3.0000", StringUtils.getRecentEngineVersion("5.0_3.0000", "5.0_2.9999"))
        // 5.0 against 5.1 decides the result before 9.9999 against 1.0000 is looked at.
        assertEquals("5.1_1.0000", StringUtils.getRecentEngineVersion("5.0_9.9999", "5.1_1.0000"))
        // An empty stored version yields the server's one.
        assertEquals("5.0_2.3000", StringUtils.getRecentEngineVersion("", "5.0_2.3000"))
    }

    @Test
    fun mimeTypeByExtension() {
        // A name with no dot gets the generic application/octet-stream.
        assertEquals("application/octet-stream", MimeTypeUtils.getMimeType("notes"))
        assertEquals(MimeTypeUtils.map["png"], MimeTypeUtils.getMimeType("a.png"))
    }
}
