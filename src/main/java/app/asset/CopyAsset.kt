package app.asset

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.update.InAppUpdateBase
import app.update.UpdateTaskType
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.db.entity.AssetZipEntity
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.apache.commons.io.IOUtils

/**
 * Copies the bundled web content zip into engineOptions.storagePath when its bundled checksum
 * changes. It records each extracted file with its hash in the database and in
 * engineOptions.assetFileList, and reports failures through callback.onMatrixError.
 */
class CopyAsset(
    val context: Context,
    private val dataStoreRepo: DataStoreRepository,
    val engineOptions: WebViewEngineOptions,
    val callback: CyriViaCallback,
    private val serverConfigAppId: String
) : InAppUpdateBase(context) {

    companion object

    /**
     * Gathers one entry per extracted file during unzip; copyAssetFinishSuspend writes these to
     * the database and to engineOptions.
     */
    private val assetFiles = ArrayList<AssetZipEntity>()
    /**
     * Per-app-id checksum map loaded in isAssetChanged. performUpdate passes it back when
     * resetting, so it holds stored data only after checkPrecondition has run.
     */
    private var storedHashes: MutableMap<String, String> = mutableMapOf()

    /**
     * Runs on the IO dispatcher and returns true only when workerUnzipResource completes without
     * throwing. Any failure is logged and reported with code "-1" instead of propagating.
     */
    private suspend fun unzipCopyAssetResources(stream: BufferedInputStream, outputDir: String): Boolean = withContext(Dispatchers.IO) {
        val result = runCatching {
            // The first lambda turns each extracted file into an entity keyed by its absolute path
            // and hash, using the server context, or "" when serverData is null.
            UnzipUtils.workerUnzipResource(
                UpdateTaskType.COPY_ASSET,
                stream, outputDir, { hashList ->
                    hashList.forEach { unzipModel ->
                        assetFiles.add(
                            AssetZipEntity(
                                unzipModel.file.absolutePath, unzipModel.hash,
                                engineOptions.serverData?.context ?: "", serverConfigAppId
                            )
                        )
                    }
                }, {
                    // Throwing from the failure callback lets runCatching record the failure,
                    // provided the callback runs within this call.
                    throw Exception("[CopyAsset] Asset unzip fail. (${it.message})")
                }
            )
        }

        val throwable = result.exceptionOrNull()
        if(result.isSuccess) {
            WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "Asset unzip Done!!")
        }

        throwable?.let { e ->
            WLog.e(e.stackTraceToString())
            callback.onMatrixError(
                engineOptions.tag,
                MatrixError(
                    "-1", "[CopyAsset] Fail.", e.message ?: "",
                    "check exception stacktrace.",
                    engineOptions.serverData
                )
            )
        }

        result.isSuccess
    }

    private suspend fun copyAssetFinishSuspend() {
        database.assetZipDao().insertProcess(assetFiles, serverConfigAppId)
        // A fresh list replaces any earlier one, so engineOptions sees exactly the entries
        // gathered in this run.
        engineOptions.assetFileList = ArrayList()

        withContext(Dispatchers.Default) {
            engineOptions.assetFileList?.addAll(assetFiles)
        }

        /**
         * 앱 버전 Datastore 에 저장
         */
        val versionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 (TIRAMISU) added the PackageInfoFlags overload; older releases use the
            // int-flag overload.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0)).versionName
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
        // A null versionName is stored as "".
        dataStoreRepo.setData(PreferenceKeys.APP_VERSION, versionName ?: "")

        MatrixLocalConst.TestField.assetResourceCopy_end_time = System.currentTimeMillis()
    }

    private suspend fun isAssetChanged(): Boolean {
        // Cached in storedHashes so performUpdate can write the map back when it clears this app
        // id's checksum.
        storedHashes = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.ASSET_ZIP_CHECK_SUM)
        val storedAssetCheckHash = dataStoreRepo.getWorkerStoredData(PreferenceKeys.ASSET_ZIP_CHECK_SUM, serverConfigAppId).trim()
        // The bundled value is trimmed, as is the stored one, so a trailing newline in the file
        // does not force an unzip on every run.
        val currentAssetCheckHash = context.assets.open("www_content.zip.MD5").use {
            IOUtils.toString(it, "UTF-8")
        }.trim()

        WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "storedAssetCheckHash = $storedAssetCheckHash, currentAssetCheckHash = $currentAssetCheckHash")

        var returnStatus = false
        // An unzip is needed when this app id has no stored checksum or it differs from the
        // checksum bundled in assets. The new checksum is saved at this point, before any unzip
        // runs; performUpdate resets it to "" if the unzip fails, so the next run unzips again.
        if (storedAssetCheckHash.isBlank() || storedAssetCheckHash != currentAssetCheckHash) {
            returnStatus = true
            /**
             * 다음 수행을 위해 datastore 에 checksum 정보 저장
             */
            dataStoreRepo.saveWorkerData(PreferenceKeys.ASSET_ZIP_CHECK_SUM, storedHashes, currentAssetCheckHash.trim(), serverConfigAppId)
        }

        return returnStatus
    }

    /**
     * Results are persisted and the app version is stored only after a successful unzip. A failed
     * unzip resets the stored checksum for this app id.
     */
    override suspend fun performUpdate(result: Boolean): Boolean {
        var returnStatus = false
        if(result) {
            copyAssetFinishSuspend()
            WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "CopyAsset Finish!!")

            returnStatus = true
        } else {
            dataStoreRepo.saveWorkerData(PreferenceKeys.ASSET_ZIP_CHECK_SUM, storedHashes, "", serverConfigAppId)
        }

        return returnStatus
    }

    /**
     * Performs the unzip and returns whether it succeeded. It returns false without unzipping when
     * the zip is not bundled.
     */
    override suspend fun needsUpdate(): Boolean = withContext(Dispatchers.IO) {
        // The != true test counts a null asset manager or a null listing as a missing zip, which
        // reports F002 and skips the unzip.
        if(context.assets?.list("")?.contains("www_content.zip") != true) {
            callback.onMatrixError(engineOptions.tag, MatrixError(
                "error_F002",
                ErrorMsg.getErrMsg("error_F002"),
                "Extract Zip Fail.",
                "Extract Zip Fail. Please Asset Zip File is not exists. [${engineOptions.storagePath}www_content.zip]",
                engineOptions.serverData
            ))
            return@withContext false
        }

        WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "Asset ZIP Exists!!!!")

        val unzipAndCopyJob = async(Dispatchers.IO) {
            var returnVal = false
            var stream: BufferedInputStream? = null
            // A failure to open the asset is printed and leaves returnVal false. The stream is
            // closed in finally on both paths.
            try {
                stream = BufferedInputStream(context.assets.open("www_content.zip"))
                returnVal = unzipCopyAssetResources(stream, engineOptions.storagePath)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stream?.close()
            }

            returnVal
        }

        val result = unzipAndCopyJob.await()

        // A failed unzip can therefore produce two error callbacks: the "-1" one from
        // unzipCopyAssetResources and this F002 one.
        if(!result) {
            callback.onMatrixError(engineOptions.tag, MatrixError(
                "error_F002",
                ErrorMsg.getErrMsg("error_F002"),
                "Extract Zip Fail.",
                "Please Check ZIP File in Asset Dir.",
                engineOptions.serverData
            ))
        }

        result
    }

    override suspend fun checkPrecondition(): Boolean {
        // Paired with the end time set below when nothing changed, or in copyAssetFinishSuspend
        // after a copy.
        MatrixLocalConst.TestField.assetResourceCopy_start_time = System.currentTimeMillis()
        // Must run before performUpdate: it loads storedHashes and may already overwrite the
        // stored checksum.
        val isUnzipNeeded = isAssetChanged()

        if(isUnzipNeeded) {
            WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "AssetZip Hash is different.")
            return true
        } else {
            WLog.d("CyriVia", "CopyAsset:${engineOptions.tag}", "AssetZip Hash is Same.")

            // With the checksum unchanged, no unzip runs. The file list is rebuilt from the
            // database rows saved for this app id by an earlier copy.
            val assetFileList = ArrayList<AssetZipEntity>()
            assetFileList.addAll(database.assetZipDao().getAllByAppId(serverConfigAppId))
            engineOptions.assetFileList = assetFileList

            MatrixLocalConst.TestField.assetResourceCopy_end_time = System.currentTimeMillis()
        }

        // Only the changed-checksum branch returns true. False here means the existing extracted
        // files are reused.
        return false
    }
}
