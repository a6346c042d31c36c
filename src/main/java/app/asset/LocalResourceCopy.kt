/*
 * Copies a zipped resource bundle from the app's assets into engine storage when the hash in the
 * bundled .MD5 asset differs from the stored one. checkPrecondition compares the two hashes and
 * saves the new hash before any copy runs. needsUpdate then finds the .zip, unzips it, collects
 * one entity per extracted file and writes them to the database. performUpdate resets the stored
 * hash when the copy failed, which relies on resourceHashMap having been filled by
 * checkPrecondition first.
 */
package app.asset

import android.content.Context
import app.update.InAppUpdateBase
import app.update.UpdateTaskType
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.db.entity.LocalResourceEntity
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.MatrixServerConfig
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.model.LocalResourceHashModel
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.apache.commons.io.IOUtils

class LocalResourceCopy(val context: Context,
                        private val dataStoreRepo: DataStoreRepository,
                        val engineOptions: WebViewEngineOptions,
                        val callback: CyriViaCallback,
                        private val serverConfigAppId: String): InAppUpdateBase(context) {

    /**
     * Filled in checkPrecondition from stored data. It stays empty if that method returned early.
     */
    private var resourceHashMap: MutableMap<String, String> = linkedMapOf()

    /**
     * One entry per extracted file, appended by the unzip callback and inserted into the database
     * only after the whole unzip succeeded.
     */
    private val localResourceEntities = ArrayList<LocalResourceEntity>()

    /**
     * Null when there is no server config or matrix config; every policy check compares with true
     * or falls back to false, so a null config disables both policies.
     */
    private val matrixConfig: MatrixServerConfig.MatrixConfig? = engineOptions.serverConfig?.matrixConfig

    /**
     * Returns true only if workerUnzipResource completes without throwing. onUnzipFailed throws,
     * so runCatching catches it, logs it and reports a "-1" MatrixError through the callback
     * before returning false.
     */
    private suspend fun unzipLocalResources(inputStream: BufferedInputStream, outputDir: String): Boolean = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        kotlin.runCatching {
            UnzipUtils.workerUnzipResource(UpdateTaskType.LOCAL_RESOURCE_COPY, inputStream, outputDir,
                onUnzipFinished = {
                    with(it.iterator()) {
                        // Each extracted file becomes a database entity; missing server context or
                        // server URL are stored as empty strings.
                        forEach { unzipModel ->
                            localResourceEntities.add(LocalResourceEntity(
                                unzipModel.file.absolutePath,
                                unzipModel.hash,
                                engineOptions.serverData?.context ?: "",
                                serverConfigAppId,
                                engineOptions.realServerUrl ?: "",
                            ))

                            //Update Table Hash Check.
                            if (matrixConfig?.refreshUpdatePolicy == true && engineOptions.localResourceHash != null) {
                                // Keyed by the hash code of the trimmed bare file name, e.g.
                                // "a/b/index.html" gives "index.html".hashCode().
                                // doLocalResourceCopy replaces this list with an empty one under
                                // the refresh policy, so it holds only this copy's files.
                                engineOptions.localResourceHash!!.add(LocalResourceHashModel(
                                    serverConfigAppId,
                                    unzipModel.fileName.substringAfterLast(File.separator).trim().hashCode(),
                                    unzipModel.hash,
                                    engineOptions.serverData?.context ?: "",
                                ))
                            }
                        }
                    }
                },
                onUnzipFailed = {
                    throw Exception("[LocalResourceCopy:${engineOptions.tag}] LocalResource unzip fail. (${it.message}}")
                })
        }.onSuccess {
            WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "LocalResource unzip Done!!")
            WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "local resource unzip time = ${System.currentTimeMillis() - startTime}")
        }.onFailure {
            WLog.e(it.stackTraceToString())

            callback.onMatrixError(engineOptions.tag, MatrixError(
                "-1",
                "[LocalResourceCopy:${engineOptions.tag}] Fail.",
                it.message ?: "",
                "check exception stacktrace.", engineOptions.serverData))
        }.isSuccess
    }

    /**
     * Reads the bundled zip hash as trimmed UTF-8 text. Returns "" when the resource directory is
     * empty and null on any exception; checkPrecondition treats both as "do not copy".
     */
    private suspend fun getResourceFileHash(): String? = withContext(Dispatchers.IO) {
        val assetManager = context.assets
        var resourceZipFileHash = ""

        try {
            //Get Hash File (MD5) -------------------------------------
            async(Dispatchers.IO) {
                // A null listing makes the non-null assertion below throw, which the catch turns
                // into a null result.
                val files = assetManager.list(engineOptions.getLocalResourcePath())
                if (files!!.isNotEmpty()) {
                    // Matching ignores case; if several .MD5 files exist, the last one in listing
                    // order is used.
                    files.filter {
                        it.endsWith(".MD5", true)
                    }.forEach { file ->
                        resourceZipFileHash = file
                    }

                    context.assets.open("${engineOptions.getLocalResourcePath()}/$resourceZipFileHash").use {
                        WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "Local Resource Zip Hash File is exist. :: ${engineOptions.getLocalResourcePath()}/$resourceZipFileHash")
                        return@async IOUtils.toString(it, "UTF-8").trim()
                    }
                } else {
                    WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "Local Resource Zip Hash File is not exist.")
                    return@async ""
                }
            }.await()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Records the end time; on a false result the stored hash for this app id is reset to "", so
     * the next checkPrecondition sees a blank hash and copies again.
     */
    override suspend fun performUpdate(result: Boolean): Boolean {
        MatrixLocalConst.TestField.localResourceCopy_end_time = System.currentTimeMillis()

        if(!result) {
            dataStoreRepo.saveWorkerData(PreferenceKeys.LOCAL_RESOURCE_HASH, resourceHashMap, "", serverConfigAppId)
            return false
        }
        return true
    }

    /**
     * The copy itself runs here, so the returned value is whether the copy succeeded rather than
     * just whether one is needed.
     */
    override suspend fun needsUpdate(): Boolean {
        return doLocalResourceCopy()
    }

    private suspend fun doLocalResourceCopy(): Boolean = withContext(Dispatchers.IO) {
        val assetManager = context.assets
        var localResourceFileName = ""

        //Get Local Resource File Name ------------------------------------
        localResourceFileName = async(Dispatchers.IO) {

            // Takes the last name ending in ".zip" (case ignored); a null listing or no match
            // gives "", handled as a missing bundle below.
            assetManager.list(engineOptions.getLocalResourcePath())?.let { files ->
                var resourceFile = ""

                files.filter {
                    it.endsWith(".zip", true)
                }.forEach { file ->
                    resourceFile = file
                }

                resourceFile
            } ?: ""
        }.await()

        //Table Refresh
        if(matrixConfig?.refreshUpdatePolicy == true) {
            // Cleared before unzipping so the hash entries added by the unzip callback describe
            // only the files from this copy.
            engineOptions.localResourceHash = mutableListOf()
        }

        // With no zip in the assets the copy is marked as not executed and an error_F002 is
        // reported.
        if(localResourceFileName.isBlank()) {
            engineOptions.isExecutionLocalResourceCopy = false
            callback.onMatrixError(engineOptions.tag, MatrixError("error_F002",
                ErrorMsg.getErrMsg("error_F002"),
                "Resource Zip File is not exist.",
                 "Please Check Engine ZIP File in Asset/wmatrixresource/$serverConfigAppId/resource [${localResourceFileName}.zip]",
                engineOptions.serverData))
            false
        } else {
            // The asset stream is closed in finally whatever the outcome; an exception while
            // opening it yields false instead of propagating.
            val unzipJob: Deferred<Boolean> = async(Dispatchers.IO) {
                var resourceUnzipStream: BufferedInputStream? = null

                try {
                    resourceUnzipStream = BufferedInputStream(
                        assetManager.open("${engineOptions.getLocalResourcePath()}/${localResourceFileName}"))

                    unzipLocalResources(resourceUnzipStream, engineOptions.storagePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } finally {
                    resourceUnzipStream?.close()
                }
            }

            // When the failure came from unzipLocalResources, the callback has already received a
            // "-1" error, so this error_F002 is a second report.
            if(!unzipJob.await()) {
                engineOptions.isExecutionLocalResourceCopy = false
                callback.onMatrixError(engineOptions.tag, MatrixError("error_F002",
                    ErrorMsg.getErrMsg("error_F002"),
                    "Extract Zip Fail.",
                     "Please Check Engine ZIP File in Asset/wmatrixresource/$serverConfigAppId/resource [${localResourceFileName}.zip]",
                        engineOptions.serverData))
                return@withContext false
            }

            // Runs only after a successful unzip, so the database never receives entities from a
            // partial extraction.
            database.localResourceDao().insertProcess(localResourceEntities, serverConfigAppId)

            engineOptions.isExecutionLocalResourceCopy = true
            return@withContext true
        }
    }

    /**
     * Returns true when a copy is needed. It returns false if the local update policy is off, the
     * bundled hash is missing or blank, the stored hash equals it, or any exception occurs. It
     * returns true when no hash is stored or the hashes differ.
     */
    override suspend fun checkPrecondition(): Boolean {
        MatrixLocalConst.TestField.localResourceCopy_start_time = System.currentTimeMillis()

        val isUseLocalUpdatePolicy = matrixConfig?.localUpdatePolicy ?: false

        if(!isUseLocalUpdatePolicy)
            return false

        //Get Preference Hash File
        return try {
            // The map of stored hashes is kept in a field so that performUpdate can write the
            // reset back later.
            resourceHashMap = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.LOCAL_RESOURCE_HASH)
            val preferenceResourceHash = dataStoreRepo.getWorkerStoredData(PreferenceKeys.LOCAL_RESOURCE_HASH, serverConfigAppId)
            val fileResourceHash = getResourceFileHash()

            WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "Stored Hash = $preferenceResourceHash :: File Hash = $fileResourceHash")

            when {
                fileResourceHash.isNullOrBlank() -> {
                    false
                }
                // A blank stored hash covers both a first run and a run after performUpdate
                // cleared it following a failed copy.
                preferenceResourceHash.isBlank() -> {
                    // The hash is saved before the copy has run. performUpdate resets it to "" if
                    // the copy fails, so the next run sees a blank stored hash and copies again.
                    dataStoreRepo.saveWorkerData(PreferenceKeys.LOCAL_RESOURCE_HASH, resourceHashMap, fileResourceHash, serverConfigAppId)
                    true
                }
                preferenceResourceHash == fileResourceHash -> {
                    WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "LocalResourceZip Hash is Same.")
                    false
                }
                else -> {
                    WLog.d("CyriVia", "LocalResourceCopy:${engineOptions.tag}", "LocalResourceZip Hash is Different.")
                    //Save LocalResource
                    dataStoreRepo.saveWorkerData(PreferenceKeys.LOCAL_RESOURCE_HASH, resourceHashMap, fileResourceHash, serverConfigAppId)

                    //Save RefreshTable
                    if(matrixConfig?.refreshUpdatePolicy == true) {
                        // Sets this app's refresh-table hash to "" when the bundle changes.
                        val updateTableHashMap = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.REFRESH_TABLE_HASH)
                        dataStoreRepo.saveWorkerData(PreferenceKeys.REFRESH_TABLE_HASH, updateTableHashMap, "", serverConfigAppId)
                    }

                    true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    companion object

}
