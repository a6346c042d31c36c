package syvitec.cyrivia.model

import java.io.File

/**
 * One engine download: the zip at [url] is unzipped into [destPath]. [tempZipFile] is the name
 * the zip goes by under the storage path (named after the server engine version).
 */
data class WsEngineDownloadAndUnzip(
    val url: String,
    val destPath: String,
    val tempZipFile: File,
)
