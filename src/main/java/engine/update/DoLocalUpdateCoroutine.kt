/*
 * Runs a local engine update from the app's bundled assets when the local version differs from the
 * current one. It sets the update state and saves the engine version data first. On the IO
 * dispatcher it then looks up the zip name in assets and unzips that zip through
 * UnzipLocalEngineResult, while the downloader's main JS task runs alongside. Each failed step
 * reports error_F001 through the callback and returns false; true means the engine was already
 * current or every step succeeded.
 */
package engine.update

import engine.update.WebsquareEngineUpdate.EngineDownloader
import engine.update.WebsquareEngineUpdate.Companion.currentVersionOf
import engine.update.WebsquareEngineUpdate.Companion.localVersionOf
import engine.update.WebsquareEngineUpdate.Companion.mainJsAboveSp5Task
import engine.update.WebsquareEngineUpdate.Companion.serverConfigAppIdOf
import engine.update.WebsquareEngineUpdate.Companion.setUpdateState
import engine.update.WebsquareEngineUpdate.Companion.setZipPathAboveSp5Task
import engine.update.WebsquareEngineUpdate.UpdateState
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class DoLocalUpdateCoroutine(
    private val webSquareEngineUpdate: WebsquareEngineUpdate,
    private val downloader: EngineDownloader
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        // When the versions are equal, the code logs the engine as already updated and returns
        // true without changing the state or the stored data.
        if (localVersionOf(webSquareEngineUpdate) == currentVersionOf(webSquareEngineUpdate)) {
            WLog.d(
                "CyriVia",
                "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                "Engine is already updated by LocalUpdate."
            )
            return true
        }

        // The state and version data are written before any extraction, so they stay recorded even
        // when a later step fails and run returns false.
        setUpdateState(webSquareEngineUpdate, UpdateState.ENGINE_UPDATE_FROM_LOCAL.ordinal)
        webSquareEngineUpdate.dataStoreRepo.saveWorkerData(
            PreferenceKeys.ENGINE_VERSION,
            webSquareEngineUpdate.engineVersionData,
            "",
            serverConfigAppIdOf(webSquareEngineUpdate),
        )
        WLog.d(
            "CyriVia",
            "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
            "doLocalEngineUpdate!!!!!"
        )

        val assets = webSquareEngineUpdate.context.assets
        // Filled in with the zip file name by the lookup task below.
        val fileNameRef = Ref.ObjectRef<String>().apply {
            element = ""
        }

        val setJobAboveSp5 = scope.async(Dispatchers.IO) { setZipPathAboveSp5Task(assets, webSquareEngineUpdate, fileNameRef) }

        // The unzip job reads fileNameRef, so this await makes sure the lookup has finished before
        // that job starts.
        setJobAboveSp5.await()
        // A blank name means the lookup did not write a usable zip name, so unzipping is never
        // attempted.
        if (fileNameRef.element.isBlank()) {
            reportExtractError()
            return false
        }

        val copyAndUnzipJob = scope.async(Dispatchers.IO) { UnzipLocalEngineResult(assets, webSquareEngineUpdate, fileNameRef, downloader).run() }
        // This job has no dispatcher argument, so it runs in the scope's own context while the
        // unzip job runs on IO. Its result is read only after the unzip succeeds.
        val mainJsAboveSp5Job = scope.async { mainJsAboveSp5Task(downloader) }

        // On unzip failure the main JS job is cancelled before this returns.
        val unzipSuccess = copyAndUnzipJob.await()
        if (!unzipSuccess) {
            mainJsAboveSp5Job.cancel()
            reportExtractError()
            return false
        }

        // Both jobs must succeed for run to return true. A main JS failure reports the same error
        // as a failed unzip.
        val mainJsSuccess = mainJsAboveSp5Job.await()
        if (!mainJsSuccess) {
            reportExtractError()
            return false
        }
        return true
    }

    /**
     * All three failure paths in run share this one MatrixError. Its hint names the asset zip by
     * the local version, not by the name the lookup found.
     */
    private fun reportExtractError() {
        webSquareEngineUpdate.callback.onMatrixError(
            webSquareEngineUpdate.engineOptions.tag,
            MatrixError(
                "error_F001",
                ErrorMsg.getErrMsg("error_F001"),
                "Extract Zip Fail.",
                "Please Check Engine ZIP File in Asset/wmatrixresource/${localVersionOf(webSquareEngineUpdate)}.zip",
                webSquareEngineUpdate.engineOptions.serverData
            )
        )
    }
}
