package syvitec.cyrivia.base.encrypt

import syvitec.cyrivia.view.core.CoreInterface
import java.io.File
import java.io.IOException
import java.io.InputStream

interface Encryption {
    // 파일 암호화
    @Throws(IOException::class)
    fun encryptData(data: ByteArray, outputFile: File)

    // 암호화된 문자열 복호화
    @Throws(IOException::class)
    fun decryptToString(inputFile: File): String

    // 암호화된 문자열 복호화 후 base 64
    @Throws(IOException::class)
    fun decryptToBase64(inputFile: File): String

    @Throws(IOException::class)
    fun decryptToInputStream(inputFile: File): InputStream

    // 암호화된 파일에서 원래의 데이터로 복호화
    @Throws(IOException::class)
    fun decryptFile(inputFile: File, outputFile: File)

    /**
     * Declares no IOException, unlike the other methods, so Java callers are not made to catch
     * one.
     */
    fun encryptFile(inputFile: File, outputFile: File, coreApi: CoreInterface)

    // inputStream based encrypt
    @Throws(IOException::class)
    fun encryptInputStream(inputStream: InputStream, outputFile: File)

    // 파일이 암호화 되었는지 확인
    @Throws(IOException::class)
    fun isEncrypted(inputFile: File): Boolean
}
