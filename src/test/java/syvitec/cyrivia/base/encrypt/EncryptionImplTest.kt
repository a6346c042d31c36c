package syvitec.cyrivia.base.encrypt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreProvider
import syvitec.cyrivia.RecordingHost
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.view.core.CoreInterfaceImpl
import testutil.TestHost
import java.io.File
import java.io.IOException
import java.security.Security

/** The encryption API plugins reach through CyriVia, over the device keystore's stand-in. */
@RunWith(RobolectricTestRunner::class)
class EncryptionImplTest {

    @Test
    fun fileStreamAndStringRoundTrip() {
        // the device has its keystore provider registered before any app code runs
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        TestHost.initProviders()
        val cyriVia = Robolectric.buildActivity(RecordingHost::class.java).setup().get().cyriVia
        val encryption = cyriVia.encryption
        val dir = cyriVia.context.filesDir
        val text = "평문 text ✓"

        encryption.encryptData(text.toByteArray(), File(dir, "s/str.enc"))
        assertFalse(File(dir, "s/str.enc").readBytes().toString(Charsets.UTF_8).contains("text"))
        assertEquals(text, encryption.decryptToString(File(dir, "s/str.enc")))

        val bytes = ByteArray(20_000) { (it * 31).toByte() }
        encryption.encryptData(bytes, File(dir, "data.enc"))
        assertArrayEquals(bytes, encryption.decryptToInputStream(File(dir, "data.enc")).use { it.readBytes() })
        encryption.encryptInputStream(bytes.inputStream(), File(dir, "stream.enc"))
        assertArrayEquals(bytes, encryption.decryptToInputStream(File(dir, "stream.enc")).use { it.readBytes() })

        val source = File(dir, "photo.bin").apply { writeBytes(bytes) }
        // into folders not made yet
        encryption.encryptFile(source, File(dir, "enc/a/b"), CoreInterfaceImpl(cyriVia, 0, WebViewEngineOptions()))
        encryption.decryptFile(File(dir, "enc/a/b/photo.bin"), File(dir, "photo.out"))
        assertArrayEquals(bytes, File(dir, "photo.out").readBytes())
        // an encrypted file begins with its stream header's length byte, '('
        assertTrue(encryption.isEncrypted(File(dir, "enc/a/b/photo.bin")) && !encryption.isEncrypted(source))
        // an output that is there already is not written over: the caller learns of it
        assertThrows(IOException::class.java) { encryption.encryptFile(source, File(dir, "enc/a/b"), CoreInterfaceImpl(cyriVia, 0, WebViewEngineOptions())) }
    }
}
