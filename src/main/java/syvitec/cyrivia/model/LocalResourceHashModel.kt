package syvitec.cyrivia.model

/**
 * Hash of one file copied from the bundled local resources, keyed by the hash code of its file name.
 */
data class LocalResourceHashModel(
    val appId: String,
    val fileNameHash: Int,
    val fileHash: String,
    val serverContextPath: String
)
