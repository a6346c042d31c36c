/*
 * Text helpers render stack traces as strings, rewrite a content uri into a file path, format byte
 * counts for people, and pick the newer of two engine version strings. Every function here is
 * stateless.
 */
package syvitec.cyrivia.utils

import android.net.Uri
import android.os.Environment
import java.io.PrintWriter
import java.io.StringWriter
import java.text.CharacterIterator
import java.text.StringCharacterIterator

object StringUtils {
    /**
     * Printing into a StringWriter yields the full multi-line trace, including any causes.
     */
    fun exceptionToString(exception: Exception): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        exception.printStackTrace(pw)
        return sw.toString()
    }

    /**
     * Resolves the part of the uri after "external_files" against the external storage directory.
     */
    fun getFileNameFromUri(uri: Uri): String {
        val uriPath = uri.toString()
        // Index 1 is the text between the first "external_files" and any later one. For example,
        // ".../external_files/Download/a.pdf" gives "/Download/a.pdf".
        val trimPath = uriPath.split("external_files")[1]
        return "${Environment.getExternalStorageDirectory().absolutePath}$trimPath"
    }

    fun getReadableBytes(bytes: Long): String {
        val unit = 1000
        if (bytes > -unit && bytes < unit) {
            return "$bytes Byte"
        }
        var byteDiv = bytes
        val ci: CharacterIterator = StringCharacterIterator("kMGTPE")
        // Each pass divides by 1000 and steps to the next unit letter. So 1500000 becomes 1500
        // with 'M' and prints "1.5 MB", and the 999950 threshold sends 999950 to "1.0 MB" rather
        // than "1000.0 kB".
        while (byteDiv <= -999950 || byteDiv >= 999950) {
            byteDiv /= unit
            ci.next()
        }
        // Formatting uses the default locale, so the decimal mark may be a comma.
        return java.lang.String.format("%.1f %cB", byteDiv / unit.toDouble(), ci.current())
    }

    /**
     * Versions look like "<prefix>_<main>.<sub>", where the prefix is a float and the first four
     * characters of the sub part are an integer. Returns the newer one, or engine1 when equal.
     */
    fun getRecentEngineVersion(engine1: String, engine2: String): String {
        if (engine1.isBlank()) return engine2
        if (engine2.isBlank()) return engine1

        val (prefix1, version1) = engine1.split("_")
        val (mainVersion1, subVersion1) = version1.split(".").let { it[0].toInt() to it[1].substring(0, 4).toInt() }
        val (prefix2, version2) = engine2.split("_")
        val (mainVersion2, subVersion2) = version2.split(".").let { it[0].toInt() to it[1].substring(0, 4).toInt() }

        // Differing prefixes decide on their own: "1.5_9.0000" counts as older than "2.0_1.0000",
        // whatever the main and sub parts are.
        val isSecondNewer = if (prefix1.toFloat() == prefix2.toFloat()) {
            if (mainVersion1 == mainVersion2) {
                if (subVersion1 == subVersion2) false
                else subVersion1 < subVersion2
            } else mainVersion1 < mainVersion2
        } else !(prefix1.toFloat() > prefix2.toFloat())
        return if (isSecondNewer) engine2 else engine1
    }

    fun throwableToString(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        return sw.toString()
    }
}
