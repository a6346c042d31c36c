/*
 * Loads a W-Matrix server's configuration into a WebViewEngineOptions instance and verifies the
 * app's license against that server. initConfig builds the server URL, stores a CoreServiceModule
 * in the options, downloads the config and copies parts of it onto the options. checkLicense
 * reuses that stored coreService, so unless offline mode is on it needs initConfig, or another
 * setter of coreService, to run first. Both methods report only through their callbacks: onSuccess
 * gets the options' tag and onFail gets a MatrixError. Exceptions raised inside their try blocks
 * become error_N001 instead of propagating.
 */
package syvitec.cyrivia.config

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import syvitec.cyrivia.base.retrofit.CoreServiceModule
import syvitec.cyrivia.base.retrofit.request.CheckLicenseBody
import syvitec.cyrivia.base.retrofit.request.MatrixConfigBody
import syvitec.cyrivia.base.retrofit.response.MatrixLicenseResponse
import syvitec.cyrivia.base.retrofit.response.MatrixServerResponse
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.addSlashForUrl
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Holds no state of its own; every result is written into the WebViewEngineOptions passed in or
 * handed to the callbacks.
 */
internal class ServerConfigImpl {
    /**
     * Runs one license request and ends in exactly one callback, unless a callback itself throws.
     */
    suspend fun checkLicense(
        scope: CoroutineScope, packageName: String, engineOptions: WebViewEngineOptions,
        onSuccess: (String) -> Unit, onFail: (MatrixError) -> Unit
    ) {
        try {
            //off line
            val offLineMode = engineOptions.isOffline
            // Offline mode succeeds at once with no request, so coreService may still be null
            // here.
            if (offLineMode) {
                onSuccess(engineOptions.tag)
                return
            }

            val licenseBody = CheckLicenseBody("license", packageName)
            val request =
                scope.async { engineOptions.coreService!!.checkLicense(licenseBody) }
            val result = request.await()
            if (result.isSuccessful) {
                val jsonElement: JsonElement = JsonParser.parseString(result.body()).asJsonObject

                if (jsonElement.isJsonObject) {
                    val response =
                        Gson().fromJson(jsonElement, MatrixLicenseResponse::class.java)

                    // Only responseCode 1000 counts as licensed; for example 1003 fails with W1004
                    // and "licenseResponseCode=1003" in the detail.
                    if (response.responseCode == 1000) {
                        onSuccess(engineOptions.tag)
                    } else {
                        val matrixError = MatrixError(
                            "error_W1004",
                            ErrorMsg.getErrMsg("error_W1004"),
                            "licenseResponseCode=${response.responseCode}, errorMessage=${response.errorMessage}",
                            "check W-Matrix server license.",
                            engineOptions.serverData
                        )
                        onFail(matrixError)
                    }
                } else {
                    val matrixError = MatrixError(
                        "error_W1004",
                        ErrorMsg.getErrMsg("error_W1004"),
                        "unknown error.",
                        "check W-Matrix server license.",
                        engineOptions.serverData
                    )
                    onFail(matrixError)
                }
            } else {
                // A non-2xx HTTP reply fails with the raw status code and message, because no
                // license body is read.
                val matrixError = MatrixError(
                    "error_W1004",
                    ErrorMsg.getErrMsg("error_W1004"),
                    "code=${result.raw().code}, message=${result.raw().message}",
                    "check W-Matrix server license.",
                    engineOptions.serverData
                )
                onFail(matrixError)
            }
        } catch (e: Exception) {
            WLog.e("checkLicense exception.", e)
            val matrixError = MatrixError(
                "error_N001",
                ErrorMsg.getErrMsg("error_N001"),
                "checkLicense exception. (${e.message ?: ""})",
                "check exception stacktrace.",
                engineOptions.serverData
            )
            onFail(matrixError)
        }
    }

    /**
     * Get W-Matrix server config.
     */
    suspend fun initConfig(
        scope: CoroutineScope, serverData: ServerData, engineOptions: WebViewEngineOptions,
        onSuccess: (String) -> Unit, onFail: (MatrixError) -> Unit
    ) {
        try {
            // Init engine config.
            val serverUrl = serverData.url.addSlashForUrl()
            // A null or empty context adds nothing, so the base URL is used alone.
            val contextUrl =
                if (serverData.context.isNullOrEmpty()) "" else serverData.context.addSlashForUrl()
            engineOptions.realServerUrl = serverUrl + contextUrl
            WLog.d("Request Server name=${serverData.name}, appId=${serverData.appId}, url=${engineOptions.realServerUrl}")

            val engineUrl = engineOptions.realServerUrl!!
            // coreService is assigned before the network check, so it stays set even when the rest
            // of this method fails.
            engineOptions.coreService = CoreServiceModule(engineUrl, engineOptions)

            // Check network.
            if (CommonUtils.isNetworkAvailable()) {
                val configBody = MatrixConfigBody("wmatrixconfig", serverData.appId)
                // The request runs on the IO dispatcher, and await suspends this coroutine until
                // the reply arrives.
                val request = scope.async(Dispatchers.IO) {
                    engineOptions.coreService!!.getCyriViaConfig(configBody)
                }
                val result = request.await()
                if (result.isSuccessful) {
                    WLog.d(result.body().toString())
                    val jsonElement: JsonElement = JsonParser.parseString(result.body())
                    try {
                        // A successful config reply is a JSON array whose first element is the
                        // config; an object body or an empty array throws here and goes to the
                        // error-object branch.
                        val element = jsonElement.asJsonArray[0]
                        // server config setting
                        engineOptions.serverConfig =
                            Gson().fromJson(element.asJsonObject, MatrixServerConfig::class.java)
                        setNativeMatrixConfigOnline(engineOptions)
                        onSuccess(engineOptions.tag)
                    } catch (e1: Exception) {
                        val response =
                            Gson().fromJson(jsonElement.asJsonObject, MatrixServerResponse::class.java)
                        WLog.e("CyriVia", ErrorMsg.matrixServerErrMsg(response))
                        // Code 1003 is a missing application ID; any other code fails with the
                        // server's message.
                        if (response.responseCode == 1003) {
                            val matrixError = MatrixError(
                                "error_N001",
                                ErrorMsg.getErrMsg("error_N001"),
                                "No application ID",
                                "check server yaml config [AppID]",
                                serverData
                            )
                            onFail(matrixError)
                        } else {
                            onFail(MatrixError(
                                "error_N001",
                                ErrorMsg.getErrMsg("error_N001"),
                                ErrorMsg.matrixServerErrMsg(response),
                                "check errorReason.", serverData
                            ))
                        }
                    }
                } else {
                    val matrixError = MatrixError(
                        "error_N001",
                        ErrorMsg.getErrMsg("error_N001"),
                        "code=${result.raw().code}, message=${result.raw().message}",
                        "check errorReason.", serverData
                    )
                    onFail(matrixError)
                }
            } else {
                val matrixError = MatrixError(
                    "error_N001",
                    ErrorMsg.getErrMsg("error_N001"),
                    "Network is not available.",
                    "check your network state.", serverData
                )
                onFail(matrixError)
            }
        } catch (e: Exception) {
            WLog.e("initConfig exception.", e)
            val matrixError = MatrixError(
                "error_N001",
                ErrorMsg.getErrMsg("error_N001"),
                "initConfig exception. (${e.message ?: ""})",
                "check exception stacktrace.", serverData
            )
            onFail(matrixError)
        }
    }

    /**
     * Copies the parsed server config onto the options and registers them in CyriViaData.
     */
    private fun setNativeMatrixConfigOnline(options: WebViewEngineOptions) {
        val serverConfig = options.serverConfig
        if (serverConfig != null) {
            // The lowercase call uses Locale.ROOT, so the match does not depend on the device
            // locale; "WebSquare" and "websquare" both match.
            options.isWebsquare = serverConfig.matrixConfig.frameworkType.lowercase(Locale.ROOT) == "websquare"
            // The list is emptied first so that a repeated load replaces the filters instead of
            // appending to them.
            if (options.exceptionServiceFilterList.isNotEmpty()) options.exceptionServiceFilterList.clear()

            // Entries are not trimmed: "a,b" gives "a" and "b", "a, b" gives "a" and " b", and an
            // empty string gives a single empty entry.
            val serviceFilter = serverConfig.matrixConfig.serviceFilter.split(",")
            serviceFilter.forEach { options.exceptionServiceFilterList.add(it) }

            // When the websquare section is absent, useLocalWebsquareEngine keeps its previous
            // value.
            serverConfig.websquare?.let { websquare ->
                options.useLocalWebsquareEngine = websquare.engineBase == "local"
            }
        }
        // The options are appended whether or not serverConfig is null.
        CyriViaData.engineOptionsList.add(options)
    }
}
