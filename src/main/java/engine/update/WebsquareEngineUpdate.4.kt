package engine.update

import android.content.Context
import app.update.InAppUpdateBase
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.MatrixServerConfig
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.model.WsEngineDownloadAndUnzip
import syvitec.cyrivia.utils.StringUtils
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class WebsquareEngineUpdate(
    val context: Context,
    val dataStoreRepo: DataStoreRepository,
    val engineOptions: WebViewEngineOptions,
    val callback: CyriViaCallback,
    private val serverConfigAppId: String,
) : InAppUpdateBase(context) {

    // region [ private field ]
    private val localEnginePath: String = engineOptions.localWebsquareEnginePath
    private val localWebsquareDir: String = "$localEnginePath/websquare"

    private var webSquareConfig: MatrixServerConfig.WebSquare? = null

    /**
     * -1 matches no UpdateState ordinal, so performUpdate reports "Unknown Error." until a state
     * is assigned.
     */
    private var updateState = -1

    private var targetEngineVersion = "" // 업데이트 할 Engine Version

    private var currentVersion = "" // 현재 브라우저에 적용된 Engine Version
    private var serverVersion = "" // 서버에 있는 Engine Version
    private var localVersion = "" // Asset에 기본 탑재된 Engine Version

    private var storedSpVersion = "" // DataStore에 변경되기 전 저장된 SP 버전.

    /**
     * Keyed by serverConfigAppId. The whole map is passed back to saveWorkerData so that other app
     * ids keep their entries.
     */
    var engineVersionData: MutableMap<String, String> = mutableMapOf()
        private set
    private var spVersionData: MutableMap<String, String> = mutableMapOf() // 현재 저장된 SP 버전.
    private var customUpdateTagData: MutableMap<String, String> = mutableMapOf()
    private val downloadTaskIds = ConcurrentHashMap<String, Int>()
    // endregion

    // region [ Update Step 1 ] => 사전 조건 확인.
    override suspend fun checkPrecondition(): Boolean {
        // Captured here for later steps. If the server config or its websquare section is null,
        // serverVersion and serverEnginePath() are "".
        webSquareConfig = engineOptions.serverConfig?.websquare

        return (engineOptions.isWebsquare && engineOptions.useLocalWebsquareEngine)
    }
    // endregion

    // region [ Update Step 2 ] => WebSquare Engine 업데이트 가능 여부, DateStore 업데이트
    override suspend fun needsUpdate(): Boolean {
        // Paired with engineUpdate_end_time in performUpdate. The end time is set only when the
        // update succeeds.
        MatrixLocalConst.TestField.engineUpdate_start_time = System.currentTimeMillis()

        engineVersionData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.ENGINE_VERSION)

        spVersionData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.ENGINE_SP_VERSION)

        customUpdateTagData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.CUSTOM_UPDATE_E_TAG)
        currentVersion = engineVersionData[serverConfigAppId] ?: ""

        return doWsEngineUpdate()
    }
    // endregion

    // region [ Update Step 3 ] => 업데이트 처리(Local, Server, Recent)
    private suspend fun doWsEngineUpdate(): Boolean = withContext(Dispatchers.IO) {
        localVersion = readLocalEngineVersion()
        serverVersion = webSquareConfig?.serverVersion ?: ""

        targetEngineVersion = StringUtils.getRecentEngineVersion(localVersion, serverVersion)
        // This must run before the start* calls, because they branch on the websquareSpVersion it
        // sets.
        checkServicePackVersion(targetEngineVersion) // ServicePack버전 정보 저장.

        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Current Version = $currentVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Local Version = $localVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Server Version = $serverVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "ServicePack Version = ${engineOptions.websquareSpVersion}")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Update proceed engine version = $targetEngineVersion")

        // Only an exact string match skips the update. The state becomes NONE and nothing is
        // written.
        if (currentVersion == targetEngineVersion) {
            updateState = UpdateState.ENGINE_UPDATE_NONE.ordinal
            return@withContext true
        } else {
            // The stored engine version for this app id is cleared before any update starts. An
            // interrupted or failed update then leaves "" behind, so the next run sees a mismatch
            // and retries.
            dataStoreRepo.saveWorkerData(
                PreferenceKeys.ENGINE_VERSION,
                engineVersionData,
                "", // Engine Version
                serverConfigAppId
            )
        }
        // With localUpdatePolicy, the bundled asset is used only when it is present and is itself
        // the most recent version. Otherwise the engine comes from the server.
        return@withContext if (engineOptions.serverConfig?.matrixConfig?.localUpdatePolicy == true) {

            if (localVersion.isBlank()) {
                WLog.e(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Local Engine is Empty.")
                startUpdateFromServer()
            } else if (targetEngineVersion == localVersion) {

                startUpdateFromLocal()
            } else {

                startUpdateFromServer()
            }
        } else {

            if (targetEngineVersion == serverVersion) {
                if (currentVersion != serverVersion) {
                    startUpdateFromServer()
                } else {
                    WLog.d(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Already Updated ")
                    true
                }
            } else {
                startUpdateFromServer()
            }
        }
    }

    // Asset에 포함된 마지막 zip 파일 이름에서 Engine Version을 읽는다.
    private fun readLocalEngineVersion(): String {
        val fileNames = context.assets.list(localEnginePath)
        var engineVersion = ""
        var zipName = ""
        // Only the last ".zip" in the asset listing is kept, so with several engine zips the one
        // listed last decides the local version.
        fileNames?.filter { it.endsWith(".zip", true) }?.forEach { zipName = it }
        if (!zipName.isBlank()) {
            // The zip name must hold at least two '_'. The version is everything before the second
            // one, e.g. "x_5.1_y.zip" gives "x_5.1".
            engineVersion = zipName.substring(
                zipName.lastIndexOf("/") + 1,
                zipName.indexOf('_', zipName.indexOf('_') + 1, true)
            )
        }
        return engineVersion
    }

    private suspend fun checkServicePackVersion(engineVersion: String) {
        storedSpVersion = dataStoreRepo.getWorkerStoredData(PreferenceKeys.ENGINE_SP_VERSION, serverConfigAppId)

        // Text after the first '_' up to the first '.' is the service pack, e.g. "x_5.1" gives 5.
        // An empty version or one without '.' throws here and becomes "-1", the UNSUPPORTED value.
        val spPart = engineVersion.substring(engineVersion.indexOf("_") + 1)
        engineOptions.websquareSpVersion = try {
            spPart.substring(0, spPart.indexOf(".")).toInt()
        } catch (e: Exception) {
            -1
        }.toString()

        // An empty stored value (first run for this app id) never counts as a change. Only a
        // different, previously stored SP triggers the handler.
        if (storedSpVersion.isNotEmpty() && storedSpVersion != engineOptions.websquareSpVersion) {
            withContext(Dispatchers.IO) { onServicePackVersionChanged() }
        }
    }

    private fun storagePath(): String = engineOptions.storagePath

    private fun websquareStorageDir(): String = engineOptions.storagePath + File.separator + "websquare"

    private fun websquareEngineDir(): String = engineOptions.storagePath + File.separator + "websquare"

    private fun tempWebsquareDir(): String {
        val storagePath = engineOptions.storagePath
        val separator = File.separator
        return storagePath + separator + "websquare" + separator + "_websquare_"
    }

    // 서버 설정의 Android Engine 경로 (앞의 "/" 제거)
    private fun serverEnginePath(): String {
        val config = webSquareConfig ?: return ""
        var path = config.enginePath["Android"] ?: ""
        // removePrefix drops only one leading "/", so "//a" becomes "/a".
        if (path.startsWith("/")) {
            path = path.removePrefix("/")
        }
        return path
    }

    // region [ Update - Start Fro Local ]
    private suspend fun startUpdateFromLocal(): Boolean {
        val processor = EngineDownloader()
        // "-1" aborts with false, "4" takes the primary path, and any other value, e.g. "5", takes
        // the fallback path.
        return when (engineOptions.websquareSpVersion) {
            ServicePackVersion.UNSUPPORTED.version -> {
                WLog.e(
                    TAG,
                    "WebSquare Engine Update:${engineOptions.tag}",
                    "Unsupported Websquare Service pack version (Local). LocalUpdatePolicy: ${engineOptions.serverConfig?.matrixConfig?.localUpdatePolicy}, [${engineOptions.websquareSpVersion}]"
                )

                false
            }

            ServicePackVersion.SP4.version -> processor.runPrimaryStep()
            else -> processor.runFallbackStep()
        }
    }

    inner class EngineDownloader {

        suspend fun runPrimaryStep(): Boolean = withContext(Dispatchers.IO) { doLocalUpdateTask(this@EngineDownloader) }
        suspend fun runFallbackStep(): Boolean = withContext(Dispatchers.IO) { doLocalUpdateCoroutine(this@EngineDownloader) }

        private suspend fun sendEvent(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJsFromLocalSp5(event) }
        private suspend fun unzipStreamTask(inputStream: BufferedInputStream, outputDir: String): Boolean = withContext(Dispatchers.IO) { localEngineUnzip(inputStream, outputDir) }
        private suspend fun handleEvent(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJsFromLocal(event) }
    }
    // endregion

    // region [ Update - Start From Server ]
    private suspend fun startUpdateFromServer(): Boolean {
        // The stored custom update tag for this app id is reset before every server update.
        dataStoreRepo.saveWorkerData(
            PreferenceKeys.CUSTOM_UPDATE_E_TAG,
            customUpdateTagData,
            "",
            serverConfigAppId
        )

        val processor = UpdateRunner()
        // Same dispatch rule as the local update: "-1" fails, "4" runs invokeServerCheck, and all
        // others run invokeLocalCheck.
        return when (engineOptions.websquareSpVersion) {
            ServicePackVersion.UNSUPPORTED.version -> {
                WLog.e(
                    TAG,
                    "WebSquare Engine Update:${engineOptions.tag}",
                    "Unsupported Websquare Service pack version (Server). LocalUpdatePolicy: ${engineOptions.serverConfig?.matrixConfig?.localUpdatePolicy}, [${engineOptions.websquareSpVersion}]"
                )

                false
            }

            ServicePackVersion.SP4.version -> processor.invokeServerCheck()
            else -> processor.invokeLocalCheck()
        }
    }

    inner class UpdateRunner {
        suspend fun invokeServerCheck(): Boolean = withContext(Dispatchers.IO) { doServerUpdate(this@UpdateRunner) }
        suspend fun invokeLocalCheck(): Boolean = withContext(Dispatchers.IO) { doServerUpdateAboveSp5Continuation(this@UpdateRunner) }
        suspend fun invokeEventTask(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJsFromServerSp5(event) }
        suspend fun invokeEventHandler(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJsFromServer(event) }
    }

    // 서버에서 Engine 을 내려받아 destPath 에 압축을 푼다.
    private suspend fun engineDownloadAndUnzip(unzip: WsEngineDownloadAndUnzip): Boolean = withContext(Dispatchers.IO) {
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Engine download from server..")
        runCatching {
            val response = async { requestEngineDownload(unzip) }.await()
            // A non-successful HTTP response is turned into an exception, so runCatching reports
            // false instead of unzipping an error body.
            when (response.isSuccessful) {
                true -> Unit
                false -> throw Exception("server response is failure.")
            }
            // A null body throws here and is caught by runCatching, giving false.
            val bytes = async(Dispatchers.IO) { response.body()!!.bytes() }.await()
            BufferedInputStream(ByteArrayInputStream(bytes), 6144).use { stream ->
                when (UnzipUtils.unzipStream(TAG, stream, unzip.destPath)) {
                    true -> Unit
                    false -> throw Exception("unzipStream fail...")
                }
                // The task id for this url is removed only after a successful unzip. On failure
                // the entry stays.
                downloadTaskIds.remove(unzip.url)
            }
        }.onFailure {
            WLog.e(it.stackTraceToString())
            WLog.d(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Download Fail...")
        }.isSuccess
    }
    // endregion

    // region [ Update Step 4 ] => 업데이트 완료, 업데이트 결과 확인, DataStore에 업데이트 후 버전 기록.
    override suspend fun performUpdate(result: Boolean): Boolean {
        // A failed update returns before saving, so the cleared engine version stays empty and the
        // next run retries.
        if (!result) return false

        val msg = when (updateState) {
            UpdateState.ENGINE_UPDATE_NONE.ordinal -> {
                "Already Updated"
            }

            UpdateState.ENGINE_UPDATE_FROM_LOCAL.ordinal -> {
                "Engine Update with LocalUpdate Success, version = $targetEngineVersion"
            }

            UpdateState.ENGINE_UPDATE_FROM_SERVER.ordinal -> {
                "Engine Update with ServerUpdate Success, version = $targetEngineVersion"
            }

            else -> {
                // Unknown
                "Unknown Error."
            }
        }

        WLog.d(TAG, "WebSquare Engine Update:${engineOptions.tag}", msg)

        if (msg.isEmpty()) return false

        // Both saved values are read back on the next run, as currentVersion and storedSpVersion,
        // so they decide whether that run updates again.
        dataStoreRepo.saveWorkerData(
            PreferenceKeys.ENGINE_VERSION,
            engineVersionData,
            targetEngineVersion, // Engine Version
            serverConfigAppId
        )

        dataStoreRepo.saveWorkerData(
            PreferenceKeys.ENGINE_SP_VERSION,
            spVersionData,
            engineOptions.websquareSpVersion, // ServicePack Version
            serverConfigAppId
        )

        MatrixLocalConst.TestField.engineUpdate_end_time = System.currentTimeMillis()

        return true
    }
    // endregion

    // region [ 업데이트 상태 정보 값 ]
    enum class UpdateState {
        ENGINE_UPDATE_NONE, ENGINE_UPDATE_FROM_LOCAL, ENGINE_UPDATE_FROM_SERVER
    }
    // endregion

    // region [ ServicePack Version 정의 Code ]
    enum class ServicePackVersion(val version: String) {
        /**
         * Versions are strings so they compare directly with engineOptions.websquareSpVersion,
         * which is stored as text.
         */
        SP4("4"), SP5("5"), UNSUPPORTED("-1")
    }
    // endregion

    // region [ Event 처리 Code ]
    enum class PluginScript(val eventName: String, val fileName: String) {
        JAVA_VER_JS_ALL("java_ver_js_all", "HybridPluginAll.js"),
        JAVA_VER_JS_UI_ALL("java_ver_js_ui_all", "HybridPluginAll_ui_4.js"),
    }
    // endregion

    companion object {
        private const val TAG = "CyriVia"
    }
}
