/*
 * Checks that CryptoHelper.HASH.sha1 returns 40 lowercase hex digits both for byte arrays and for
 * strings hashed as UTF-8.
 */
package syvitec.cyrivia.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CryptoHelperTest {

    @Test
    fun sha1IsLowercaseHexOfBytesAndOfUtf8Strings() {
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", CryptoHelper.HASH.sha1(ByteArray(0)))
        assertEquals("e4bc8a01806054986edd720593bc12f760eca5b9", CryptoHelper.HASH.sha1(byteArrayOf(0, -1, -128)))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoHelper.HASH.sha1("abc"))
        // Hangul characters take several UTF-8 bytes each, so this string's hash depends on the
        // encoding used.
        assertEquals("026d8d680a7997e97d9156857232eedb6012528d", CryptoHelper.HASH.sha1("가나다"))
    }
}
