/*
 * Runs the creation sequence for one engine: plugin configuration first, then the server
 * configuration. That configuration is fetched online, or restored from a stored copy when
 * offline. Online, a successful load may save the config for later offline use before reporting
 * creation. Offline, the stored JSON is parsed into the options, derived flags are set, and an
 * in-app update check is launched in the engine scope. Failures on either path go to the engine
 * callback's error method with the options tag.
 */
package syvitec.cyrivia

import app.bridge.PluginRegistryHolder
import com.google.gson.Gson
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixServerConfig
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

class CreateCoroutine(
    private val options: WebViewEngineOptions,
    private val matrix: CyriVia,
    private val tag: String,
    private val serverData: ServerData?,
    private val startTime: Long
) {

    suspend fun execute() {
        // Tag and server data are written onto the options first, because later steps and every
        // error report read them from there.
        options.tag = tag
        options.serverData = serverData

        // 1. plugin configuration
        val pluginLoader = matrix.configurationUseCase.loadPluginConfig()
        matrix.corePreferences = pluginLoader.preferences
        // Activity intent extras are merged into the preferences just assigned, so this must
        // follow that assignment.
        matrix.corePreferences.setPreferencesBundle(matrix.activity.intent.extras)

        matrix.pluginEntries = pluginLoader.plugins
        PluginRegistryHolder.accessor.setLoader(pluginLoader)

        WLog.system("[create] $tag plugin configuration complete.")

        // 2. matrix configuration
        if (!options.isOffline) {
            // The online path requires non-null server data; a null value throws before loading
            // starts.
            matrix.configurationUseCase.loadServerConfig(
                matrix.scope,
                options.serverData!!,
                options,
                {
                    WLog.system("[create] $tag initConfig complete.")

                    if (options.useOfflineMode) {

                        // The options are fetched again by tag, so the config saved is the one
                        // registered for this engine.
                        matrix.getCurrentEngineOptions(tag)?.let { data ->

                            runBlocking {
                                // runBlocking holds the callback's thread until the save ends, and
                                // the shared mutex serialises this read-modify-write of the stored
                                // config map with other holders of the lock.
                                matrix.mutex.withLock {
                                    matrix.dataStoreRepo.saveWorkerData(
                                        PreferenceKeys.MATRIX_SERVER_CONFIG,
                                        matrix.dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.MATRIX_SERVER_CONFIG),
                                        Gson().toJson(data.serverConfig),
                                        data.serverConfig?.appId ?: ""
                                    )
                                }
                            }
                        }
                    }

                    // Creation is reported only after any offline save has completed.
                    matrix.callback?.onMatrixCreated(it)

                    WLog.system("[create] ${options.tag} cyrivia created time: ${System.currentTimeMillis() - startTime} ms.")
                }, {
                    matrix.callback?.onMatrixError(options.tag, it)
                })
        } else {
            // Reads back the config saved by an earlier online create, keyed by appId, or by an
            // empty key when there is no server data.
            val storedConfig =
                matrix.dataStoreRepo.getWorkerStoredData(
                    PreferenceKeys.MATRIX_SERVER_CONFIG,
                    options.serverData?.appId ?: ""
                )

            // Gson yields null for null or empty input, which leads to the O1001 error below.
            options.serverConfig = Gson().fromJson(storedConfig, MatrixServerConfig::class.java)

            if (options.serverConfig == null) {
                matrix.callback?.onMatrixError(
                    options.tag,
                    MatrixError(
                        "error_O1001",
                        ErrorMsg.getErrMsg("error_O1001"),
                        "checkOfflineMode.",
                        "check engineOption.serverConfig value in cyrivia.create method call.",
                        serverData
                    )
                )
            } else {

                // The framework type is compared after lowercasing, so "WebSquare" also sets the
                // flag.
                options.serverConfig?.let { config ->
                    options.isWebsquare =
                        config.matrixConfig.frameworkType.lowercase() == "websquare"

                    // The list is cleared so repeated creates do not stack entries. For example,
                    // "a,b" yields ["a","b"], "a, b" keeps the space in " b", and an empty filter
                    // adds one empty string.
                    if (options.exceptionServiceFilterList.isNotEmpty()) options.exceptionServiceFilterList.clear()
                    config.matrixConfig.serviceFilter.split(",").forEach {
                        options.exceptionServiceFilterList.add(it)
                    }

                    // The local engine flag changes only when a websquare section exists;
                    // otherwise it keeps its previous value.
                    config.websquare?.let {
                        options.useLocalWebsquareEngine = (it.engineBase == "local")
                    }
                }

                // The update check is launched and not awaited, so execute returns before it
                // finishes. The handleException block logs any failure and reports it as O1000.
                matrix.scope.launchSafety(block = {

                    val inAppUpdateUseCase =
                        InAppUpdateUseCase(
                            matrix.context,
                            matrix.dataStoreRepo,
                            options
                        )

                    inAppUpdateUseCase.checkOfflineMode(options, matrix.callback)
                }, handleException = {
                    WLog.e(ErrorMsg.getErrMsg("error_N001"), it)

                    matrix.callback?.onMatrixError(
                        options.tag,
                        MatrixError(
                            "error_O1000",
                            ErrorMsg.getErrMsg("error_O1000"),
                            "checkOfflineMode.",
                            "check errorReason.",
                            serverData
                        )
                    )
                })
            }
        }
    }
}
