package engine.update

import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.model.WsEngineDownloadAndUnzip
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import app.update.UpdateTaskType

/**
 * Updates the WebSquare engine from a local zip or from the update server.
 */
class WebsquareEngineUpdate(
    val engineOptions: EngineLoadOptions,
) {

    // -------------------------------------------------------------------------
    // Local engine update
    // -------------------------------------------------------------------------

    inner class LocalEngineUpdate {

        /**
         * Unzips the local engine zip read from [localData] as [fileName].
         *
         * @return `true` on success, `false` on failure (also fires callback.onMatrixError).
         */
        suspend fun unzipLocalEngine(localData: BufferedInputStream, fileName: String): Boolean {
            return coroutineScope {
                // Start time for the unzip duration logged on success.
                val startTime = System.currentTimeMillis()
                val result = runCatching {
                    UnzipUtils.workerUnzipResource(
                        UpdateTaskType.WEBSQUARE_ENGINE_UPDATE,
                        localData,
                        fileName,
                        { },
                        {
                            // Throwing here makes a failure reported during the unzip call land in
                            // onFailure below, so it is logged, reported through
                            // callback.onMatrixError, and the method returns false.
                            throw Exception(
                                "[WebSquare Engine Update:${engineOptions.tag}] unzipLocalEngine fail. (" +
                                    "${it.message})"
                            )
                        },
                    )
                }.onSuccess {
                    WLog.d("CyriVia", "WebSquare Engine Update:${engineOptions.tag}", "Local Engine unzip Done!!")
                    WLog.d(
                        "CyriVia",
                        "WebSquare Engine Update:${engineOptions.tag}",
                        "Local Engine unzip time = ${System.currentTimeMillis() - startTime}",
                    )
                }.onFailure { e ->
                    WLog.e(e.stackTraceToString())
                    // A missing exception message is sent as an empty string, never null.
                    callback.onMatrixError(engineOptions.tag, MatrixError("-1", "[WebSquare Engine Update:${engineOptions.tag}] Fail.", e.message.orEmpty(), "", engineOptions.serverData))
                }
                result.isSuccess
            }
        }
    }

    // -------------------------------------------------------------------------
    // Server engine update
    // -------------------------------------------------------------------------

    inner class ServerEngineUpdate {

        /**
         * Runs the main JS update, the UI JS update and the engine download concurrently
         * and awaits all three.
         *
         * @return `true` only if all three succeeded; `false` if the engine path is empty.
         */
        suspend fun doServerUpdate(): Boolean {
            setUpdateState(UpdateState.ENGINE_UPDATE_FROM_SERVER.ordinal)
            val engineURLPath = serverEnginePath()
            val realEngineURL = engineOptions.realServerUrl + engineURLPath
            WLog.d("CyriVia", "WebSquare Engine Update:${engineOptions.tag}", "engineURL: $realEngineURL")
            return coroutineScope {
                // An empty engine path returns false before any job starts and without calling
                // onMatrixError, though the update state is already set and the URL logged.
                if (engineURLPath.isEmpty()) return@coroutineScope false

                val mainJSAsync = async { updateJsFile(PluginScript.JAVA_VER_JS_ALL) }
                val uiJSAsync = async { updateJsFile(PluginScript.JAVA_VER_JS_UI_ALL) }
                val updateEngine = async {
                    // The temporary zip is named after the server version, e.g. version "5.0.1"
                    // gives "<storagePath>/5.0.1.zip".
                    val engineTempZipFile = File(engineOptions.storagePath, serverVersion() + ".zip")
                    // The engine is extracted into the "websquare" subfolder of the storage path,
                    // unlike doServerUpdateAboveSp5, which extracts into the storage path itself.
                    val downloadZipSuccess = runEngineDownloadAndUnzip(
                        WsEngineDownloadAndUnzip(
                            realEngineURL,
                            engineOptions.storagePath + File.separator + "websquare",
                            engineTempZipFile,
                        ),
                    )
                    if (!downloadZipSuccess) {
                        callback.onMatrixError(engineOptions.tag, MatrixError("error_F001", ErrorMsg.getErrMsg("error_F001"), "Extract Zip Fail.", "Please Check Engine ZIP File in Server. [$realEngineURL]", engineOptions.serverData))
                        return@async false
                    }
                    true
                }

                // All three jobs are started before the first await, so they run concurrently. If
                // one throws, coroutineScope cancels the others and rethrows instead of returning
                // false.
                val mainJsSuccess = mainJSAsync.await()
                val uiJsSuccess = uiJSAsync.await()
                val engineSuccess = updateEngine.await()

                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] mainJSResult = $mainJsSuccess")
                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] uiJSResult = $uiJsSuccess")
                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] engineResourceResult = $engineSuccess")
                // A JS update failure only makes this false; onMatrixError is called here only for
                // the engine download.
                mainJsSuccess && uiJsSuccess && engineSuccess
            }
        }

        /**
         * Runs the main JS update and the engine download concurrently; the engine zip
         * is extracted directly into the storage path.
         */
        suspend fun doServerUpdateAboveSp5(): Boolean {
            return coroutineScope {
                val mainJSAsync = async { updateJsFileAboveSp5(PluginScript.JAVA_VER_JS_ALL) }
                val engineURLPath = serverEnginePath()
                val realEngineURL = engineOptions.realServerUrl + engineURLPath
                val updateEngine = async {
                    val engineTempZipFile = File(engineOptions.storagePath, serverVersion() + ".zip")
                    // Same download as in doServerUpdate, but extracted straight into the storage
                    // path.
                    val downloadZipSuccess = runEngineDownloadAndUnzip(
                        WsEngineDownloadAndUnzip(
                            realEngineURL,
                            engineOptions.storagePath,
                            engineTempZipFile,
                        ),
                    )
                    if (!downloadZipSuccess) {
                        callback.onMatrixError(engineOptions.tag, MatrixError("error_F001", ErrorMsg.getErrMsg("error_F001"), "Extract Zip Fail.", "Please Check Engine ZIP File in Server. [$realEngineURL]", engineOptions.serverData))
                        return@async false
                    }
                    true
                }
                val mainJsSuccess = mainJSAsync.await()
                val engineSuccess = updateEngine.await()
                // Both the main JS job and the engine job must succeed; a failure in either gives
                // false.
                mainJsSuccess && engineSuccess
            }
        }
    }
}
