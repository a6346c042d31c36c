/*
 * Fetches a custom zip bundle from the server and unpacks it into the engine's storage folder, but
 * only when the server copy has changed. Three overrides of InAppUpdateBase split the work:
 * checkPrecondition decides whether to try at all, needsUpdate sends a conditional request using
 * the stored ETag, and performUpdate only stamps an end time. A downloaded body goes to
 * unzipCustomFile. The new ETag is stored only after extraction succeeds, so a failed extraction
 * leaves the old tag in place.
 */
package app.customupdate

import android.content.Context
import app.update.InAppUpdateBase
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class CustomUpdate(private val context: Context,
                   val dataStoreRepo: DataStoreRepository,
                   val engineOptions: WebViewEngineOptions,
                   val callback: CyriViaCallback,
                   private val serverConfigAppId:String): InAppUpdateBase(context) {


    /**
     * Loaded in needsUpdate and passed to saveWorkerData in unzipCustomFile, so it only holds
     * stored data once needsUpdate has run; before that it is an empty map.
     */
    var headers:MutableMap<String, String> = mutableMapOf()
    /**
     * Does no update work of its own; it passes result through unchanged.
     */
    override suspend fun performUpdate(result: Boolean): Boolean {
        MatrixLocalConst.TestField.customUpdate_end_time = System.currentTimeMillis()
        return result
    }
override suspend fun needsUpdate(): Boolean = withContext(Dispatchers.IO) {

    headers = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.CUSTOM_UPDATE_E_TAG)

    val customZipFile = File(engineOptions.storagePath +
            File.separator + "custom.zip")


            // Stored ETag for this app id. A blank value sends no If-None-Match header, so the
            // server has nothing to compare against.
            val savedETag = dataStoreRepo.getWorkerStoredData(
                PreferenceKeys.CUSTOM_UPDATE_E_TAG,
                serverConfigAppId
            )
            val customCallHeader = HashMap<String, String>()

            if(!savedETag.isBlank())
                customCallHeader.put("If-None-Match", savedETag)

            // The async block is awaited at once, so it acts as a plain call on the IO dispatcher.
            // A missing URL becomes an empty path, and a leading slash is dropped, so
            // "/x/custom.zip" is requested as "x/custom.zip".
            val customUpdateResponseResult = async {
                    val matrixConfig = engineOptions.serverConfig?.matrixConfig
                    val customZipFilePath = (matrixConfig?.customUpdateUrl?:"").removePrefix("/")

                    engineOptions.coreService!!.getCustomUpdate(
                        customZipFilePath,
                        customCallHeader
                    )
                }.await()
            // A 304 reply means the server copy still matches the sent ETag; nothing is downloaded
            // or extracted, and the result is true, as after a successful extraction.
            if (customUpdateResponseResult.code() == 304) {
                WLog.d("CyriVia","CustomUpdate:"+engineOptions.tag,"Custom update file is not modified!!")
                return@withContext true
            }
        // Any other unsuccessful status is reported as error_F003 and gives false.
        if (!customUpdateResponseResult.isSuccessful) {
                callback.onMatrixError(
                    engineOptions.tag,
                    MatrixError(
                        "error_F003",
                        ErrorMsg.getErrMsg("error_F003"),
                        "Extract Zip Fail.",
                        "1. Please Check Custom UpdateZIP File in Server.\n2.Check ZIP File Path in W-Matrix Config",
                        engineOptions.serverData
                    )
                )
            return@withContext false
        }
        // The ETag header may be absent; extraction still runs, but then no tag is stored.
        val etag = customUpdateResponseResult.headers()["ETag"]
        val bodyStream = customUpdateResponseResult.body()?.byteStream()

        if (bodyStream == null) {
                callback.onMatrixError(
                    engineOptions.tag,
                    MatrixError(
                        "error_F003",
                        ErrorMsg.getErrMsg("error_F003"),
                        "Extract Zip Fail. (byteStream is null)",
                        "1. Please Check Custom UpdateZIP File in Server.\n2.Check ZIP File Path in W-Matrix Config",
                        engineOptions.serverData
                    )
                )
            return@withContext false
        }
            // The stream is wrapped only if it is not already buffered.
            val bufferedBody = if (bodyStream is BufferedInputStream) bodyStream else BufferedInputStream(
                bodyStream,MatrixLocalConst.BUFFER
            )
            // The use block closes the stream on both branches, including when extraction is
            // skipped.
            bufferedBody.use { inputStream ->
                // Extraction is skipped when the server's ETag matches the stored one
                if (etag != null && savedETag == etag) {
                    true
                } else {
                    unzipCustomFile(
                        inputStream,
                        etag,
                        customZipFile
                    )
                }
            }
    }

    override suspend fun checkPrecondition(): Boolean {
        MatrixLocalConst.TestField.customUpdate_start_time = System.currentTimeMillis()
        // Both the local engine flag and the custom update policy must be true; a missing policy
        // counts as false. The start time is stamped even when this returns false.
        return engineOptions.useLocalWebsquareEngine && (engineOptions.serverConfig?.matrixConfig?.customUpdatePolicy?:false)
    }

    /**
     * Extracts into the websquare subfolder of storagePath; customZipFile is used only to show its
     * path in the error text.
     */
    private suspend fun unzipCustomFile(
        dataStream: BufferedInputStream,
        serverEtag: String?,
        customZipFile: File
    ):Boolean = withContext(Dispatchers.IO) {
        try {
            val unzipResult = UnzipUtils.unzipStream(
                "CyriVia",
                dataStream,
                engineOptions.storagePath +
                        File.separator + "websquare"
            )

            if (!unzipResult) {
                callback.onMatrixError(
                    engineOptions.tag,
                    MatrixError(
                        "error_F003",
                        ErrorMsg.getErrMsg("error_F003"),
                        "Extract Zip Fail.",
                        "1. Please Check Custom UpdateZIP File in Server.\n2.Check ZIP File Path in W-Matrix Config [" + customZipFile.absolutePath + "]",
                        engineOptions.serverData
                    )
                )
                return@withContext false
            }

            // Saved only after a successful extraction, so a failed run keeps the previous tag.
            if (serverEtag != null)
                dataStoreRepo.saveWorkerData(
                    PreferenceKeys.CUSTOM_UPDATE_E_TAG,
                    headers,
                    serverEtag,
                    serverConfigAppId
                )
            true
        }
        catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    companion object
}
