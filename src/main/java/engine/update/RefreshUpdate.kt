/*
 * Checks a server-published table of file hashes and brings the local web resources in line with
 * it, either by streaming and unzipping one archive or by comparing and downloading files one by
 * one. needsUpdate fetches the table and does the download work. It also fills responseData,
 * zipHash and workerDataMap, which performUpdate later reads, so it must run before performUpdate.
 * performUpdate then saves the new table hash and rows. Per-file checks run as parallel
 * coroutines, and the first failing file cancels the others.
 */
package engine.update

import android.content.Context
import android.util.SparseArray
import app.update.InAppUpdateBase
import com.google.gson.Gson
import com.google.gson.JsonParser
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.retrofit.request.RefreshUpdateBody
import syvitec.cyrivia.base.retrofit.request.RefreshZipStreamBody
import syvitec.cyrivia.base.retrofit.response.ResponseRefreshUpdate
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.MatrixLocalConst.TestField
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.CryptoHelper
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.File
import java.util.LinkedHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

class RefreshUpdate(
    private val context: Context,
    val dataStoreRepo: DataStoreRepository,
    val engineOptions: WebViewEngineOptions,
    val callback: CyriViaCallback? = null,
    private val serverConfigAppId: String,
    private val callFromPlugin: Boolean = false
) : InAppUpdateBase(context) {

    /**
     * Counts zip retries across the recursive downloadRefreshZip/onRefreshZipUnzipFail calls; it
     * returns to 0 when retries run out.
     */
    private var retryCount = 0
    /**
     * Stored file hashes for this app id, keyed by the String.hashCode of the relative path,
     * loaded by doCheckFileStatus.
     */
    private var fileHashes: SparseArray<String>? = null

    /**
     * Set only by a successful table fetch; refreshUpdateDataProcess reads it, so a failed fetch
     * leaves it uninitialized.
     */
    private lateinit var responseData: ResponseRefreshUpdate
    /**
     * SHA-1 of the raw hash-table text; it works as a version stamp, and the table counts as
     * unchanged when the stored value is equal.
     */
    private var zipHash: String = ""

    /**
     * Per-app-id map of stored table hashes; an app id that is missing here triggers the full zip
     * download path.
     */
    private var workerDataMap: MutableMap<String, String> = LinkedHashMap()

    override suspend fun needsUpdate(): Boolean {
        TestField.refreshUpdate_start_time = System.currentTimeMillis()
        return checkRefreshUpdateTable()
    }

    /**
     * Runs only when the server's matrix config enables the refresh update policy.
     */
    override suspend fun checkPrecondition(): Boolean {
        return engineOptions.serverConfig?.matrixConfig?.refreshUpdatePolicy ?: false
    }

    fun isCallFromPlugin() = callFromPlugin

    // Shared context for file comparison and download; cancelled as a whole when a file fails.
    private val scope: CoroutineContext = Job() + Dispatchers.IO

    /**
     * A false result returns false and leaves everything untouched. Otherwise cached hashes are
     * dropped and local-copy mode is switched off, so later comparisons no longer trust
     * localResourceHash. Then the table is persisted.
     */
    override suspend fun performUpdate(result: Boolean): Boolean {
        var success = true
        if (!result) {
            success = false
        } else {
            fileHashes?.clear()
            if (engineOptions.isExecutionLocalResourceCopy) {
                engineOptions.localResourceHash = null
                engineOptions.isExecutionLocalResourceCopy = false
            }

            refreshUpdateDataProcess()
            TestField.refreshUpdate_end_time = System.currentTimeMillis()
        }
        return success
    }

    private suspend fun checkRefreshUpdateTable(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The response body is a JSON array whose first element is itself a JSON string, so it
            // is parsed twice: once as an array, then that string as ResponseRefreshUpdate.
            val response = async {
                engineOptions.coreService!!.refreshUpdate(RefreshUpdateBody("refreshupdate", serverConfigAppId))
            }.await()
            if (response.isSuccessful) {
                val jsonArray = JsonParser.parseString(response.body()).asJsonArray
                responseData = Gson().fromJson(jsonArray[0].asString, ResponseRefreshUpdate::class.java)

                if (responseData.refreshUpdateHashTable.trim().isNotBlank()) {
                    zipHash = CryptoHelper.HASH.sha1(responseData.refreshUpdateHashTable)
                    workerDataMap = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.REFRESH_TABLE_HASH)


                    // A first run for this app id, outside local-copy mode and with a zip path
                    // given, fetches the whole archive instead of checking files one by one.
                    if (!workerDataMap.keys.contains(serverConfigAppId) && !engineOptions.isExecutionLocalResourceCopy
                        && responseData.refreshUpdateZipResourcePath.isNotBlank()) {
                        return@withContext downloadRefreshZip(RefreshZipStreamBody("refreshzipstream", serverConfigAppId, zipHash))
                    } else {
                        val storedHash = dataStoreRepo.getWorkerStoredData(PreferenceKeys.REFRESH_TABLE_HASH, serverConfigAppId)
                        // An unchanged table skips all file work; plugin callers see worker result
                        // 0 here and 1 after a successful per-file check.
                        if (storedHash == zipHash) {
                            TestField.refreshUpdate_end_time = System.currentTimeMillis()
                            WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "File Hash is Same. Skip.")
                            if (isCallFromPlugin()) {
                                dataStoreRepo.setData(PreferenceKeys.KEY_REFRESH_UPDATE_WORKER_RESULT, 0)
                            }
                            return@withContext true
                        }
                    }

                    // A false result or a failure from the file check is turned into an exception
                    // so the catch below reports error_N004 and returns false; doCheckFileStatus
                    // has already reported error_F006 by then.
                    runCatching { doCheckFileStatus(responseData.refreshUpdateHashTable) }
                        .onSuccess { if (!it) throw Exception() }
                        .onFailure { throw Exception() }

                } else {
                    val reason = "Server Internal Error. " + ErrorMsg.retrofitErrMsg(response.raw())
                    callback?.onMatrixError(engineOptions.tag, MatrixError("error_N004", ErrorMsg.getErrMsg("error_N004"), "Refresh Server Error.", reason))
                }
            } else {
                callback?.onMatrixError(engineOptions.tag, MatrixError("error_N004", ErrorMsg.getErrMsg("error_N004"), ErrorMsg.retrofitErrMsg(response.raw()), "check error reason."))
                return@withContext false
            }
            true
        } catch (e: Throwable) {
            WLog.e(e.message, e)
            callback?.onMatrixError(engineOptions.tag, MatrixError("error_N004", ErrorMsg.getErrMsg("error_N004"), e.message ?: "", "check exception stacktrace."))
            false
        }
    }

    private suspend fun refreshUpdateDataProcess(): Unit = withContext(Dispatchers.IO) {
        WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "Finish.")
        // The unzip start time is nonzero only once a zip download has begun.
        if (TestField.refreshUpdate_unzip_start_time != 0L)
            WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "RefreshUpdate Unzip Time = ${System.currentTimeMillis() - TestField.refreshUpdate_unzip_start_time}")
        val storedHash = dataStoreRepo.getWorkerStoredData(PreferenceKeys.REFRESH_TABLE_HASH, serverConfigAppId)
        // Writes happen only when the hash changed, so a repeated identical table causes no store
        // or database writes.
        if (storedHash != zipHash) {
            dataStoreRepo.saveWorkerData(PreferenceKeys.REFRESH_TABLE_HASH, workerDataMap, zipHash, serverConfigAppId)

            database.refreshHashDao()
                .insertAll(responseData.refreshUpdateHashTable, serverConfigAppId, engineOptions.realServerUrl ?: "")
        }
    }


    /**
     * Streams the archive straight into storagePath. A non-success response, a thrown exception or
     * a false unzip result all go to onRefreshZipUnzipFail, which may call this method again.
     */
    private suspend fun downloadRefreshZip(body: RefreshZipStreamBody): Boolean = withContext(Dispatchers.Default) {
        WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "DownloadRefreshZip Start.")
        TestField.refreshUpdate_unzip_start_time = System.currentTimeMillis()
        val response = async { engineOptions.coreService!!.refreshZipStream(body) }.await()
        if (!response.isSuccessful) {
            return@withContext onRefreshZipUnzipFail(body)
        }
        var inputStream: BufferedInputStream? = null
        var isSuccess = false
        try {
            inputStream = BufferedInputStream(response.body()?.byteStream(), MatrixLocalConst.BUFFER)
            isSuccess = UnzipUtils.unzipStream("CyriVia", inputStream, engineOptions.storagePath)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        // Closed whether or not unzipping succeeded; it stays null if the constructor threw.
        inputStream?.close()
        if (!isSuccess) {
            onRefreshZipUnzipFail(body)
        } else {
            true
        }
    }

    private suspend fun doDownload(url: String, destFile: File): Boolean = withContext(scope) {
        // Creates missing parent directories first, so nested paths such as a/b/c.js can be
        // written.
        val parentFile = destFile.parentFile
        if (!parentFile?.exists()!!) {
            parentFile?.mkdirs()
        }
        // The table path becomes the request URL without its leading slash, for example
        // "/js/app.js" becomes "js/app.js".
        val file = async { engineOptions.coreService!!.fileDownload(url.removePrefix("/")) }.await()
        if (file.isSuccessful) {
            async(scope) {
                FileUtils.writeByteArrayToFile(destFile, file.body()?.bytes())
                // An empty body still counts as success; it is only logged.
                if (destFile.length() == 0L) {
                    WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "+++ ${destFile.absolutePath} file is empty. +++")
                }
            }.await()
            true
        } else {
            WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "Refresh Check Error :: ${ErrorMsg.retrofitErrMsg(file.raw())}")
            false
        }
    }

    /**
     * Returns true when the local copy matches or a download succeeds, and false when the path has
     * a ".." segment or the download fails.
     */
    private suspend fun compareRefresh(path: String, serverHash: String): Boolean = withContext(scope) {
        if (!isPathInsideStorage(path)) {
            WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "Refresh path is not valid :: $path")
            return@withContext false
        }
        val f = File(engineOptions.storagePath + path)
        // Looks up the stored hash by the same path.hashCode key that fileHashes is built with.
        val fileHash = fileHashes?.get(path.hashCode())?.trim()
        // In local-copy mode an entry passes if its app id, its server context path and the
        // hashCode of the file name after the last separator all match, and its fileHash equals
        // serverHash; outside that mode this is always false.
        val localResourceHashPass = if (engineOptions.isExecutionLocalResourceCopy) engineOptions.localResourceHash?.filter {
            it.appId == serverConfigAppId
                    && it.fileNameHash == path.substringAfterLast(File.separator).trim().hashCode()
                    && it.serverContextPath == (engineOptions.serverData?.context ?: "")
        }?.any { it.fileHash == serverHash } == true else false

        // A local-copy file that fails the check is deleted, so the existence test below fails and
        // it is downloaded again.
        if (engineOptions.isExecutionLocalResourceCopy && !localResourceHashPass) {
            WLog.d("CyriVia", "[RefreshUpdate] LocalHash is Different with Refresh Update Hash :: Delete File :: ${f.absolutePath}")
            if (f.exists()) f.delete()
        }
        if (localResourceHashPass || (fileHash == serverHash && f.exists())) {
            WLog.d("CyriVia", "[RefreshUpdate] $path [Hash is Same!!!], fileHash = $fileHash, serverHash = $serverHash, FileExists = ${f.exists()}")
            return@withContext true
        } else {
            WLog.d("CyriVia", "[RefreshUpdate] $path [Hash is Different or File is not Exists!! +++++++]  :::  localHashPass = $localResourceHashPass, serverHash = $serverHash  ***  fileHash = $fileHash")
            return@withContext doDownload(path, f)
        }
    }

    private fun isPathInsideStorage(path: String): Boolean {
        // Splits on both "/" and the platform separator, so "a/../b" is rejected while "a/..b"
        // passes.
        return path.split("/", File.separator).none { it.trim() == ".." }
    }

    /**
     * Each line of the table is "path,hash"; for example "js\app.js, abc " yields path "js/app.js"
     * and hash "abc". All lines start as async tasks before any is awaited.
     */
    private suspend fun doCheckFileStatus(hashTable: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            fileHashes = database.refreshHashDao().getRefreshDataSet(serverConfigAppId)
            TestField.refreshCheck_start_time = System.currentTimeMillis()
            hashTable.split("\n")
                .map { hashData ->
                    try {
                        val value = hashData.split(",")
                        async {
                            val path = value[0].replace("\\", "/").trim()
                            val serverHash = value[1].trim()

                            // A failed file stops all pending comparisons and downloads.
                            if (!compareRefresh(path, serverHash) && scope.isActive) {
                                scope.cancel()
                                throw Exception("[RefreshUpdate] Path = $path, Hash = $serverHash generate fail.")
                            }
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "Refresh Hash Element is not valid!!!!")
                        throw Exception("[RefreshUpdate:${engineOptions.tag}] Refresh Hash Element is not valid!!!!")
                    }
                }.forEach {
                    it.await()
                }
        }.onFailure { ex ->
            TestField.refreshCheck_end_time = System.currentTimeMillis()
            WLog.e(ex.message, ex)
            // Any failing line reports error_F006 and makes the method return false.
            callback?.onMatrixError(engineOptions.tag, MatrixError("error_F006", ErrorMsg.getErrMsg(
                "error_F006"
            ), "Refresh File Download Error.", "Please Check if there is file exists."))
        }.onSuccess {
            TestField.refreshCheck_end_time = System.currentTimeMillis()
            if (isCallFromPlugin()) dataStoreRepo.setData(PreferenceKeys.KEY_REFRESH_UPDATE_WORKER_RESULT, 1)
        }.isSuccess
    }


    /**
     * Waits one second before each retry. With a limit of N there are up to N+1 download attempts
     * before error_F004 is reported and false is returned.
     */
    private suspend fun onRefreshZipUnzipFail(body: RefreshZipStreamBody) : Boolean = withContext(Dispatchers.IO) {
        WLog.d("CyriVia", "RefreshUpdate:${engineOptions.tag}", "onRefreshZipUnzipFail count = $retryCount")
        if (retryCount < MatrixLocalConst.UNZIP_RETRY_COUNT) {
            retryCount++
            delay(1000L)
            downloadRefreshZip(body)
        } else {
            retryCount = 0
            callback?.onMatrixError(engineOptions.tag, MatrixError("error_F004", ErrorMsg.getErrMsg("error_F004"), "Extract Zip Fail.", "Please Check Refresh ZIP File in Server, zipHash = $zipHash"))
            false
        }
    }

    companion object
}
