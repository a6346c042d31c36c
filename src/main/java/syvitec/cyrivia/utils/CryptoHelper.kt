package syvitec.cyrivia.utils

import java.security.MessageDigest

object CryptoHelper {

    object HASH {
        /**
         * SHA-1 of the bytes as lowercase hex (40 characters).
         */
        fun sha1(data: ByteArray): String {
            return MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
        }

        /**
         * SHA-1 of the string's UTF-8 bytes.
         */
        fun sha1(data: String): String {
            return sha1(data.toByteArray(Charsets.UTF_8))
        }
    }
}
