package engine.update

import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class WebsquareEngineUpdate {
    class ServerEngineUpdate {
        /**
         * Returns true only when both the main JS and the engine resources succeed.
         */
        private suspend fun doServerUpdateAboveSp5(matrix: WebsquareEngineUpdate): Boolean {
            matrix.setUpdateState(UpdateState.ENGINE_UPDATE_FROM_SERVER.ordinal)

            val path = serverEnginePathOf(matrix)
            val engineURL = matrix.engineOptions.realServerUrl + path

            WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "engineURL: $engineURL")

            // The update state is already set and the URL logged before this check. An empty path
            // returns false without starting either download.
            if (path.isEmpty()) return false

            return coroutineScope {
                val mainJSPromise = async {
                    MainJsAsyncAboveSp5()
                }
                val enginePromise = async {
                    UpdateEngineAboveSp5(engineURL, matrix)
                }
                // Both downloads already run concurrently, and both are awaited before the results
                // are combined. If either one throws, coroutineScope cancels the other and
                // rethrows, so the method throws instead of returning false.
                val mainJSResult = mainJSPromise.await()
                val engineResourceResult = enginePromise.await()

                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "mainJSResult = $mainJSResult")
                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "engineResourceResult = $engineResourceResult")

                (mainJSResult && engineResourceResult)
            }
        }

        private suspend fun generateEngineJSFromServer(pluginScript: PluginScript, matrix: WebsquareEngineUpdate): Boolean {
            return kotlinx.coroutines.coroutineScope {
                val eventName = pluginScript.eventName
                val fileName = pluginScript.fileName

                // The blocking file write inside runs on the IO dispatcher rather than the
                // caller's dispatcher.
                async(Dispatchers.IO) {
                    generateEngineJsResult(eventName, matrix, fileName)
                }.await()
            }
        }

        /**
         * Builds the request path from the script's event name, downloads the engine JS from the server
         * and writes it to the given file. Reports an error through the callback on failure.
         */
        private suspend fun generateEngineJsResult(eventName: String, matrix: WebsquareEngineUpdate, fileName: String): Boolean {
            // An event name that matches neither script leaves the request path empty, and the
            // download is still requested with it.
            val requestPath = "" + when {
                eventName == PluginScript.JAVA_VER_JS_ALL.eventName -> "javascriptHybrid.wq?v=1&compression=always"
                eventName == PluginScript.JAVA_VER_JS_UI_ALL.eventName -> "javascriptHybridOthers.wq?v=1&compression=always"
                else -> ""
            }
            return try {
                val responseBody = kotlinx.coroutines.coroutineScope {
                    async {
                        // The !! makes a missing coreService throw here. The catch below reports
                        // that as error_N003 like any other failure.
                        matrix.engineOptions.coreService!!.getEngineDownload("${requestPath.removePrefix("/")}")
                    }.await()
                }

                if (!responseBody.isSuccessful) {
                    matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath]", matrix.engineOptions.serverData))
                    return false
                }

                val filePath = websquareStoragePathOf(matrix)
                val file = File(filePath, fileName)
                if (!file.parentFile?.exists()!!) file.parentFile?.mkdirs()
                // FileOutputStream replaces any existing file with the same name, and use closes
                // the stream even when the write throws.
                FileOutputStream(file).use { output -> output.write(responseBody.body()?.bytes()) }
                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "Generate $fileName Finished from server.")
                true
            } catch (e: Throwable) {
                WLog.e(e.message, e)
                matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath, ${e.message}]", matrix.engineOptions.serverData))
                false
            }
        }

        /**
         * Downloads the engine loader JS from the server and writes it to the given file.
         * Reports an error through the callback on failure.
         */
        private suspend fun generateEngineJsSp5Result(matrix: WebsquareEngineUpdate, fileName: String): Boolean {
            val requestPath = "javascriptLoader.wq?webpackType=all"
            return try {
                val responseBody = kotlinx.coroutines.coroutineScope {
                    async {
                        matrix.engineOptions.coreService!!.getEngineDownload("${requestPath.removePrefix("/")}")
                    }.await()
                }

                if (!responseBody.isSuccessful) {
                    matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath]", matrix.engineOptions.serverData))
                    return false
                }

                // The loader is written under the engine marker path, not the WebSquare storage
                // path used for the other engine scripts.
                val filePath = engineMarkerPathOf(matrix)
                val file = File(filePath, fileName)
                if (!file.parentFile?.exists()!!) file.parentFile?.mkdirs()
                FileOutputStream(file).use { output -> output.write(responseBody.body()?.bytes()) }
                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "Generate $fileName Finished from server.")
                true
            } catch (e: Throwable) {
                WLog.e(e.message, e)
                matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath, ${e.message}]", matrix.engineOptions.serverData))
                false
            }
        }

    }

}
