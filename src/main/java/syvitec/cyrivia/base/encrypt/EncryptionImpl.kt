/*
 * Stores and restores file contents encrypted under one AES-256-GCM master key kept under the
 * default master-key alias. The init block builds that key once and shares it with every method.
 * It also opens an encrypted preferences store and writes a small marker file into the cache
 * directory if that file is absent. Each encrypt method streams plaintext through an EncryptedFile
 * writer. Each decrypt method reads back through an EncryptedFile reader with the same
 * AES256_GCM_HKDF_4KB scheme, so a file written by one method can be read by any other.
 */
package syvitec.cyrivia.base.encrypt

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import syvitec.cyrivia.base.plugin.camera.FileHelper
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.view.core.CoreInterface
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.IOUtils

/**
 * Each public method opens a fresh EncryptedFile for its path and shares only masterKey and
 * context, so calls need no ordering after construction.
 */
class EncryptionImpl(private val context: Context): Encryption {

    companion object {
        private val TAG = EncryptionImpl::class.java.simpleName
    }

    private val masterKey: MasterKey
    private val sharedPreferences: SharedPreferences

    init {

        WLog.d(TAG, "Encryption Initialize start.")
        val startTime = System.currentTimeMillis()
        val keygenSpec: KeyGenParameterSpec

        // MasterKey
        keygenSpec = KeyGenParameterSpec.Builder(
            MasterKey.DEFAULT_MASTER_KEY_ALIAS,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyGenParameterSpec(keygenSpec)
            .build()

        // EncryptedSharedPreferences
        sharedPreferences = EncryptedSharedPreferences
            .create(
                context,
                "encrypted_pref",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

        // EncryptedFile
        val file = File(context.cacheDir?.absolutePath, "tinkEncrypt.txt")
        // Writing happens only when the file is missing, because EncryptedFile refuses to open
        // output over an existing file.
        if (!file.exists()) {
            val encryptedFile = EncryptedFile.Builder(
                context,
                file,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            encryptedFile.openFileOutput().bufferedWriter().use {
                it.write("encrypt")
            }
        }

        WLog.i(TAG, "Encryption Initialized time = ${System.currentTimeMillis() - startTime}")
    }

    @Throws(IOException::class)
    private fun decryptToByteArray(inputFile: File): ByteArray {
        WLog.d(TAG, "decryptToByteArray")

        val outputStream = ByteArrayOutputStream()
        try {
            // decrypt
            val encryptedFile = EncryptedFile.Builder(context, inputFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            val inputStream = encryptedFile.openFileInput()
            val buffer = ByteArray(MatrixLocalConst.BUFFER)
            do {
                val length = inputStream.read(buffer)
                // read returns -1 at end of stream, which ends the loop; a zero-length file yields
                // an empty array.
                if (length < 0) break
                outputStream.write(buffer, 0, length)
            } while(true)
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray after
            // finally still returns the data.
            with(outputStream) {
                flush()
                close()
            }
        }
        return outputStream.toByteArray()
    }

    @Throws(IOException::class)
    override fun decryptFile(inputFile: File, outfile: File) {
        // fos is opened before decryption starts, so a failure while building or reading leaves
        // outfile empty or partly written.
        if (outfile.exists()) {
            outfile.delete()
        }
        val fos = FileOutputStream(outfile)
        var inputStream: FileInputStream? = null
        try {
            // decrypt
            val encryptedFile = EncryptedFile.Builder(context, inputFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            inputStream = encryptedFile.openFileInput()
            val buffer = ByteArray(MatrixLocalConst.BUFFER)
            do {
                val length = inputStream.read(buffer)
                if (length < 0) break
                fos.write(buffer, 0, length)
            } while(true)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            with(fos) {
                flush()
                close()
            }
            inputStream?.close()
        }
    }

    @Throws(IOException::class)
    override fun decryptToBase64(inputFile: File): String {
        WLog.d(TAG, "decryptToBase64")

        try {
            val byteArray = decryptToByteArray(inputFile)
            // NO_WRAP puts the whole encoding on one line with no trailing newline.
            val base64 = Base64.encode(byteArray, Base64.NO_WRAP)
            return base64.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    @Throws(IOException::class)
    override fun decryptToInputStream(inputFile: File): InputStream {
        try {
            // decrypt
            val encryptedFile = EncryptedFile.Builder(context, inputFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            // The caller owns and must close this stream; decryption happens as it is read, so a
            // wrong key or tampered data can surface as an IOException on read rather than here.
            return encryptedFile.openFileInput()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    @Throws(IOException::class)
    override fun decryptToString(inputFile: File): String {
        WLog.d(TAG, "decryptToString")

        try {
            val byteArray = decryptToByteArray(inputFile)
            // Decodes the plaintext as UTF-8; invalid sequences become replacement characters
            // rather than errors.
            return byteArray.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    @Throws(IOException::class)
    override fun encryptData(rawData: ByteArray, outfile: File) {
        // Parent directories are created and any old file removed, since openFileOutput throws an
        // IOException when the target already exists.
        if (null != outfile.parentFile && !outfile.parentFile.exists())
            outfile.parentFile.mkdirs()
        if (outfile.exists()) {
            outfile.delete()
        }
        // encrypt
        try {
            val encryptedFile = EncryptedFile.Builder(context, outfile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            encryptedFile.openFileOutput().use {
                it.write(rawData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

    }

    override fun encryptFile(targetFile: File, outputDir: File, wCoreInterface: CoreInterface) {
        WLog.d(TAG, "encryptFile")

        // The path string is resolved through FileHelper with the core interface, and the full
        // content is read into memory before encrypting.
        val inputStream = FileHelper.getInputStreamFromUriString(targetFile.toString(), wCoreInterface)
        val bytes = IOUtils.toByteArray(inputStream)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        // The output keeps the source file's name. An existing file there is not removed, so
        // openFileOutput throws, and that is logged and rethrown.
        val outFile = File(outputDir, targetFile.name)
        try {
            try {
                val encryptedFile = EncryptedFile.Builder(wCoreInterface.context.applicationContext, outFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
                val stream = encryptedFile.openFileOutput()
                stream.write(bytes)
                stream.flush()
                stream.close()
            } catch (e: Exception) {
                WLog.e(TAG, "encryptFile exception = ${e.localizedMessage}")
                throw e
            }
        } finally {
            // The source stream is closed whether or not encryption succeeds.
            inputStream?.close()
        }
    }

    @Throws(IOException::class)
    override fun encryptInputStream(rawData: InputStream, outfile: File) {
        WLog.d(TAG, "encryptInputStream")

        try {
            outfile.mkdirs()
            if (outfile.exists()) {
                outfile.delete()
            }
            // rawData is copied until it ends but is left open; closing it stays with the caller.
            val encryptedFile = EncryptedFile.Builder(context, outfile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
            val outputStream = encryptedFile.openFileOutput()
            outputStream.use {
                rawData.copyTo(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    @Throws(IOException::class)
    override fun isEncrypted(inputFile: File): Boolean {
        // A one-byte buffer with mark and reset peeks at the first byte. A missing file throws
        // FileNotFoundException.
        val inputStream = BufferedInputStream(FileInputStream(inputFile), 1)
        inputStream.mark(1)
        val byte = inputStream.read()
        inputStream.reset()
        inputStream.close()

        // True only when the first byte is '('; an empty file reads -1 and gives false.
        return byte == '('.code
    }
}
