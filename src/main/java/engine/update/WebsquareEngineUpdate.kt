/*
 * Keeps a WebSquare engine copy in app storage in step with a target version. The target is chosen
 * from the engine zip bundled in the assets and the version named in the server config, across the
 * InAppUpdateBase steps checkPrecondition, needsUpdate and performUpdate. needsUpdate loads the
 * stored engine, service-pack and ETag maps and picks the target. It then routes either to a local
 * path that unpacks the asset zip and builds plugin scripts, or to a server path that downloads
 * the engine zip and scripts through coreService. The service-pack number parsed from the target
 * picks the service pack 4 routines or the service pack 5-and-above ones; some of the latter are
 * run by step classes that read private state through the companion accessors. Instance fields
 * carry the versions and updateState between steps, so performUpdate, which records the new
 * versions, relies on needsUpdate having run first.
 */
package engine.update

import android.content.Context
import android.content.res.AssetManager
import app.update.InAppUpdateBase
import app.update.UpdateTaskType
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst
import syvitec.cyrivia.config.MatrixServerConfig
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.model.WsEngineDownloadAndUnzip
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.StringUtils
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Updates the WebSquare engine from a local zip or from the update server.
 */
class WebsquareEngineUpdate(
    val context: Context,
    val dataStoreRepo: DataStoreRepository,
    val engineOptions: WebViewEngineOptions,
    val callback: CyriViaCallback,
    private val serverConfigAppId: String,
) : InAppUpdateBase(context) {

    // region [ private field ]
    private val localEnginePath: String = engineOptions.localWebsquareEnginePath
    /**
     * Asset-relative path to the websquare folder under localEnginePath; within this class it is
     * only exposed through localWebsquareDirOf.
     */
    private val localWebsquareDir: String = "$localEnginePath/websquare"

    /**
     * Filled by checkPrecondition from engineOptions.serverConfig. Until then, or when there is no
     * server config, serverVersion and serverEnginePath fall back to empty strings.
     */
    private var webSquareConfig: MatrixServerConfig.WebSquare? = null

    /**
     * Holds an UpdateState ordinal, or -1 while no branch has set one. performUpdate maps -1, and
     * any value outside 0..2, to its "Unknown Error." message.
     */
    private var updateState = -1

    /**
     * Chosen in doWsEngineUpdate from localVersion and serverVersion; performUpdate records it as
     * the new engine version after a true result.
     */
    private var targetEngineVersion = "" // 업데이트 할 Engine Version

    private var currentVersion = "" // 현재 브라우저에 적용된 Engine Version
    private var serverVersion = "" // 서버에 있는 Engine Version
    private var localVersion = "" // Asset에 기본 탑재된 Engine Version

    private var storedSpVersion = "" // DataStore에 변경되기 전 저장된 SP 버전.

    /**
     * Per-app engine versions keyed by serverConfigAppId, loaded in needsUpdate and handed back to
     * saveWorkerData each time the engine version entry is written; it can be read from outside
     * but is set only here.
     */
    var engineVersionData: MutableMap<String, String> = mutableMapOf()
        private set
    private var spVersionData: MutableMap<String, String> = mutableMapOf() // 현재 저장된 SP 버전.
    private var customUpdateTagData: MutableMap<String, String> = mutableMapOf()
    /**
     * Count of download requests per engine URL. requestEngineDownload increments it, and
     * runEngineDownloadAndUnzip removes the entry after a successful unzip. The download code runs
     * on Dispatchers.IO threads.
     */
    private val downloadRequestCounts = ConcurrentHashMap<String, Int>()
    // endregion

    // region [ Update Step 1 ] => 사전 조건 확인.
    override suspend fun checkPrecondition(): Boolean {
        // Caches the WebSquare section of the server config for later steps. It must run before
        // needsUpdate, or serverVersion and serverEnginePath read a null config.
        webSquareConfig = engineOptions.serverConfig?.websquare

        // Only a WebSquare engine served from a local copy goes through this update; any other
        // configuration returns false.
        return (engineOptions.isWebsquare && engineOptions.useLocalWebsquareEngine)
    }
    // endregion

    // region [ Update Step 2 ] => WebSquare Engine 업데이트 가능 여부, DateStore 업데이트
    override suspend fun needsUpdate(): Boolean {
        // Start time for test measurement; performUpdate stamps the matching end time only when it
        // records the versions.
        MatrixLocalConst.TestField.engineUpdate_start_time = System.currentTimeMillis()

        // All three stored maps are loaded before any comparison, because doWsEngineUpdate and the
        // later save calls pass them back to the data store.
        engineVersionData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.ENGINE_VERSION)

        spVersionData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.ENGINE_SP_VERSION)

        customUpdateTagData = dataStoreRepo.getWorkerStoredDataMap(PreferenceKeys.CUSTOM_UPDATE_E_TAG)
        // A missing entry for this app id gives an empty currentVersion, which differs from any
        // non-empty target and so leads to an update on a first run.
        currentVersion = engineVersionData[serverConfigAppId] ?: ""

        return doWsEngineUpdate()
    }
    // endregion

    // region [ Update Step 3 ] => 업데이트 처리(Local, Server, Recent)
    private suspend fun doWsEngineUpdate(): Boolean = withContext(Dispatchers.IO) {
        // The asset version is read first. getRecentEngineVersion then picks the target from the
        // asset and server versions, and checkServicePackVersion derives websquareSpVersion from
        // that target before any branch below reads it.
        localVersion = readLocalEngineVersion()
        serverVersion = webSquareConfig?.serverVersion ?: ""

        targetEngineVersion = StringUtils.getRecentEngineVersion(localVersion, serverVersion)
        checkServicePackVersion(targetEngineVersion) // ServicePack버전 정보 저장.

        // These logs come after checkServicePackVersion, so the service pack value shown is the
        // freshly parsed one.
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Current Version = $currentVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Local Version = $localVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Server Version = $serverVersion")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "ServicePack Version = ${engineOptions.websquareSpVersion}")
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Update proceed engine version = $targetEngineVersion")

        // Equal versions skip all work, and updateState NONE makes performUpdate re-record the
        // same versions. Otherwise the stored engine version for this app id is saved as empty
        // before any download; targetEngineVersion is written only by performUpdate after a true
        // result.
        if (currentVersion == targetEngineVersion) {
            updateState = UpdateState.ENGINE_UPDATE_NONE.ordinal
            return@withContext true
        } else {
            dataStoreRepo.saveWorkerData(
                PreferenceKeys.ENGINE_VERSION,
                engineVersionData,
                "", // Engine Version
                serverConfigAppId
            )
        }
        // With localUpdatePolicy true, the asset zip is used only when it is the target. A blank
        // asset version, or a target that differs from the asset version, goes to the server
        // instead.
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

            // Without localUpdatePolicy, every branch that updates calls startUpdateFromServer,
            // even when the asset zip holds the target version.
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
        // Each match overwrites zipName, so the last zip in the order assets.list returns wins;
        // the suffix test ignores case.
        fileNames?.filter { it.endsWith(".zip", true) }?.forEach { zipName = it }
        if (!zipName.isBlank()) {
            // Keeps the text after any '/' and before the second underscore. Example: "A_B_C.zip"
            // yields "A_B". A null listing or no zip leaves the version empty.
            engineVersion = zipName.substring(
                zipName.lastIndexOf("/") + 1,
                zipName.indexOf('_', zipName.indexOf('_') + 1, true)
            )
        }
        return engineVersion
    }

    private suspend fun checkServicePackVersion(engineVersion: String) {
        // Reads the service pack saved by the previous run before websquareSpVersion is
        // overwritten, so the two can be compared below.
        storedSpVersion = dataStoreRepo.getWorkerStoredData(PreferenceKeys.ENGINE_SP_VERSION, serverConfigAppId)

        // Takes the text after the first underscore, up to its first dot, as an integer. Example:
        // "5.0_4.123" gives spPart "4.123" and service pack "4". An empty version has no dot, so
        // the substring throws and the value becomes "-1".
        val spPart = engineVersion.substring(engineVersion.indexOf("_") + 1)
        engineOptions.websquareSpVersion = try {
            spPart.substring(0, spPart.indexOf(".")).toInt()
        } catch (e: Exception) {
            -1
        }.toString()

        // An empty stored value means nothing was recorded before, so nothing is cleared. Only a
        // change between a stored value and the new one wipes the old engine folder.
        if (storedSpVersion.isNotEmpty() && storedSpVersion != engineOptions.websquareSpVersion) {
            withContext(Dispatchers.IO) { onServicePackVersionChanged() }
        }
    }

    // ServicePack 버전이 바뀌면 이전 SP의 엔진 폴더(커스텀 업데이트 파일 포함)를 지우고, 커스텀 업데이트를 다시 받도록 ETag를 비운다.
    private suspend fun onServicePackVersionChanged() {
        WLog.d(TAG, "WebSquare Engine Update:${engineOptions.tag}", "ServicePack Version changed. $storedSpVersion -> ${engineOptions.websquareSpVersion}")
        // Removes storagePath/websquare and everything below it, including the _websquare_ folder
        // that the service pack 5 loader script is written to.
        File(websquareEngineDir()).deleteRecursively()
        dataStoreRepo.saveWorkerData(
            PreferenceKeys.CUSTOM_UPDATE_E_TAG,
            customUpdateTagData,
            "",
            serverConfigAppId
        )
    }

    /**
     * Also reached from the step classes through the companion setUpdateState.
     */
    private fun setUpdateState(state: Int) {
        updateState = state
    }

    private fun storagePath(): String = engineOptions.storagePath

    /**
     * websquareStorageDir and websquareEngineDir build the same storagePath/websquare path; the
     * plugin scripts and the service pack 4 engine files both land there.
     */
    private fun websquareStorageDir(): String = engineOptions.storagePath + File.separator + "websquare"

    private fun websquareEngineDir(): String = engineOptions.storagePath + File.separator + "websquare"

    /**
     * The storagePath/websquare/_websquare_ folder, where generateEngineJsSp5Result writes the
     * loader script through engineMarkerPathOf.
     */
    private fun tempWebsquareDir(): String {
        val storagePath = engineOptions.storagePath
        val separator = File.separator
        return storagePath + separator + "websquare" + separator + "_websquare_"
    }

    // 서버 설정의 Android Engine 경로 (앞의 "/" 제거)
    private fun serverEnginePath(): String {
        // Without a WebSquare config the path is empty, and both server update routines then
        // return false before any request.
        val config = webSquareConfig ?: return ""
        // Only the "Android" entry of enginePath is used. One leading slash is stripped so the
        // path joins realServerUrl directly.
        var path = config.enginePath["Android"] ?: ""
        if (path.startsWith("/")) {
            path = path.removePrefix("/")
        }
        return path
    }

    // region [ Update - Start Fro Local ]
    private suspend fun startUpdateFromLocal(): Boolean {
        val processor = EngineDownloader()
        // "-1" aborts with false, "4" runs the service pack 4 update, and any other value, e.g. "5",
        // runs the update above service pack 5.
        return when (engineOptions.websquareSpVersion) {
            // websquareSpVersion is the string set by checkServicePackVersion and is compared with
            // each enum's version string.
            ServicePackVersion.UNSUPPORTED.version -> {
                WLog.e(
                    TAG,
                    "WebSquare Engine Update:${engineOptions.tag}",
                    "Unsupported Websquare Service pack version (Local). LocalUpdatePolicy: ${engineOptions.serverConfig?.matrixConfig?.localUpdatePolicy}, [${engineOptions.websquareSpVersion}]"
                )

                false
            }

            ServicePackVersion.SP4.version -> processor.runLocalUpdate()
            else -> processor.runLocalUpdateAboveSp5()
        }
    }

    /**
     * Runs the local update from the asset zip on Dispatchers.IO. The service pack 5 path and the
     * script generation are handed to step classes that receive the outer instance.
     */
    inner class EngineDownloader {

        suspend fun runLocalUpdate(): Boolean = withContext(Dispatchers.IO) { doLocalUpdate(this@WebsquareEngineUpdate) }
        /**
         * The step class gets both the outer update and this downloader and runs in the current
         * coroutine scope.
         */
        suspend fun runLocalUpdateAboveSp5(): Boolean = withContext(Dispatchers.IO) { DoLocalUpdateCoroutine(this@WebsquareEngineUpdate, this@EngineDownloader).run(this) }

        suspend fun generateEngineJsFromLocalAboveSp5(event: PluginScript): Boolean = withContext(Dispatchers.IO) { GenerateEngineJsFromLocalSp5(event, this@WebsquareEngineUpdate).run(this) }
        /**
         * outputDir becomes the fileName parameter of unzipLocalEngine, which uses it as the
         * target folder.
         */
        suspend fun unzipStreamTask(inputStream: BufferedInputStream, outputDir: String): Boolean = withContext(Dispatchers.IO) { unzipLocalEngine(inputStream, outputDir) }
        private suspend fun generateEngineJsFromLocal(event: PluginScript): Boolean = withContext(Dispatchers.IO) { GenerateEngineJsFromLocal(event, this@WebsquareEngineUpdate).run(this) }

        /**
         * Sets the local state, saves an empty engine version and finds the asset zip. It then
         * unzips the zip while both plugin scripts are generated concurrently.
         */
        suspend fun doLocalUpdate(engineUpdate: WebsquareEngineUpdate): Boolean = coroutineScope {
            //엔진 버전이 같은 경우 업데이트를 진행하지 않는다.
            if (engineUpdate.localVersion == engineUpdate.currentVersion) {
                WLog.d("CyriVia", "WebSquare Engine Update:${engineUpdate.engineOptions.tag}", "Engine is already updated by LocalUpdate.")
                return@coroutineScope true
            }
            // Set before any work, so that on a true result performUpdate reports a local update
            // with targetEngineVersion.
            engineUpdate.setUpdateState(UpdateState.ENGINE_UPDATE_FROM_LOCAL.ordinal)
            //Asset에서 가져올 엔진버전의 Server Data설정(콜백으로 내려갈 정보값)
            engineUpdate.dataStoreRepo.saveWorkerData(
                PreferenceKeys.ENGINE_VERSION,
                engineUpdate.engineVersionData,
                "",
                engineUpdate.serverConfigAppId
            )
            //웹스퀘어 엔진 업데이트
            WLog.d(
                "CyriVia",
                "WebSquare Engine Update:${engineUpdate.engineOptions.tag}",
                "doLocalEngineUpdate!!!!!",
            )

            val manager = engineUpdate.context.assets
            var zipName = ""
            //Asset 폴더에서 .zip 파일 찾기 (마지막으로 찾은 파일 사용)
            val setZipPathJob = async(Dispatchers.IO) {
                val fileList = manager.list(engineUpdate.localEnginePath)
                fileList?.filter {
                    it.endsWith(".zip", true)
                }?.forEach {
                    zipName = it
                }
            }
            // await makes the write to zipName inside the async block visible before the blank
            // check below.
            setZipPathJob.await()
            //엔진 zip 파일이 없을 경우 예외처리
            if (zipName.isBlank()) {
                // A missing zip reports error_F001 and returns before any unzip or script
                // generation starts.
                engineUpdate.callback.onMatrixError(
                    engineUpdate.engineOptions.tag,
                    MatrixError(
                        "error_F001",
                        ErrorMsg.getErrMsg("error_F001"),
                        "Extract Zip Fail.",
                        "Please Check Engine ZIP File in Asset/wmatrixresource/${engineUpdate.localVersion}.zip",
                        engineUpdate.engineOptions.serverData
                    )
                )
                return@coroutineScope false
            }
            // use closes the asset stream once unzipStreamTask returns; the engine is extracted
            // into storagePath/websquare.
            val unzipLocalEngineResult = async(Dispatchers.IO) {
                BufferedInputStream(manager.open("${engineUpdate.localEnginePath}/$zipName")).use {
                    unzipStreamTask(it, engineUpdate.websquareEngineDir())
                }
            }
            // Both scripts are built from the asset side through GenerateEngineJsFromLocal and run
            // alongside the unzip.
            val mainJSAsync = async {
                generateEngineJsFromLocal(PluginScript.JAVA_VER_JS_ALL)
            }
            val uiJSAsync = async {
                generateEngineJsFromLocal(PluginScript.JAVA_VER_JS_UI_ALL)
            }
            //압축 해제와 스크립트 이벤트가 모두 성공해야 업데이트 성공
            when (unzipLocalEngineResult.await() && mainJSAsync.await() && uiJSAsync.await()) {
                // The && chain stops awaiting at the first false, but coroutineScope still waits
                // for the remaining jobs before this block returns.
                true -> true
                false -> {
                    // A failed unzip and a failed script are both reported as the same error_F001
                    // zip error.
                    engineUpdate.callback.onMatrixError(
                        engineUpdate.engineOptions.tag,
                        MatrixError(
                            "error_F001",
                            ErrorMsg.getErrMsg("error_F001"),
                            "Extract Zip Fail.",
                            "Please Check Engine ZIP File in Asset/wmatrixresource/${engineUpdate.localVersion}.zip",
                            engineUpdate.engineOptions.serverData,
                        ),
                    )
                    false
                }
            }
        }

        /**
         * Unzips the local engine zip read from [localData] as [fileName].
         *
         * @return `true` on success, `false` on failure (also fires callback.onMatrixError).
         */
        suspend fun unzipLocalEngine(localData: BufferedInputStream, fileName: String): Boolean {
            // fileName is the output folder, which unzipStreamTask passes in as outputDir.
            return coroutineScope {
                val startTime = System.currentTimeMillis()
                val result = runCatching {
                    // The failure lambda throws, so an error it reports during this call ends in
                    // runCatching's failure branch; the success lambda does nothing.
                    UnzipUtils.workerUnzipResource(
                        UpdateTaskType.WEBSQUARE_ENGINE_UPDATE,
                        localData,
                        fileName,
                        { },
                        {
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
                    // Besides the log, failures reach the callback with code "-1" and the
                    // exception message.
                    callback.onMatrixError(engineOptions.tag, MatrixError("-1", "[WebSquare Engine Update:${engineOptions.tag}] Fail.", e.message.orEmpty(), "", engineOptions.serverData))
                }
                // Only the outcome is returned; the exception itself goes only to the log and the
                // callback.
                result.isSuccess
            }
        }
    }
    // endregion

    // region [ Update - Start From Server ]
    private suspend fun startUpdateFromServer(): Boolean {
        // The ETag entry for this app id is saved as empty before every server update, whatever
        // the service pack dispatch below decides.
        dataStoreRepo.saveWorkerData(
            PreferenceKeys.CUSTOM_UPDATE_E_TAG,
            customUpdateTagData,
            "",
            serverConfigAppId
        )

        val processor = UpdateRunner()
        // Same dispatch rule as the local update: "-1" fails, "4" runs runServerUpdate, and all
        // others run runServerUpdateAboveSp5.
        return when (engineOptions.websquareSpVersion) {
            ServicePackVersion.UNSUPPORTED.version -> {
                WLog.e(
                    TAG,
                    "WebSquare Engine Update:${engineOptions.tag}",
                    "Unsupported Websquare Service pack version (Server). LocalUpdatePolicy: ${engineOptions.serverConfig?.matrixConfig?.localUpdatePolicy}, [${engineOptions.websquareSpVersion}]"
                )

                false
            }

            ServicePackVersion.SP4.version -> processor.runServerUpdate()
            else -> processor.runServerUpdateAboveSp5()
        }
    }

    /**
     * runServerUpdate fetches the engine and two plugin scripts; runServerUpdateAboveSp5 fetches
     * the engine and only the loader script.
     */
    inner class UpdateRunner {
        suspend fun runServerUpdate(): Boolean = withContext(Dispatchers.IO) { doServerUpdate() }
        suspend fun runServerUpdateAboveSp5(): Boolean = withContext(Dispatchers.IO) { doServerUpdateAboveSp5(this@WebsquareEngineUpdate) }
        /**
         * event.fileName only names the output file, since generateEngineJsSp5Result always uses
         * the same request path.
         */
        suspend fun updateJsFileAboveSp5(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJsSp5Result(this@WebsquareEngineUpdate, event.fileName) }
        suspend fun updateJsFile(event: PluginScript): Boolean = withContext(Dispatchers.IO) { generateEngineJSFromServer(event, this@WebsquareEngineUpdate) }

        /**
         * Runs the main JS update, the UI JS update and the engine download concurrently
         * and awaits all three.
         *
         * @return `true` only if all three succeeded; `false` if the engine path is empty.
         */
        suspend fun doServerUpdate(): Boolean {
            // The state is set before the path check, so it is SERVER even when the method returns
            // false right after.
            setUpdateState(UpdateState.ENGINE_UPDATE_FROM_SERVER.ordinal)
            val engineURLPath = serverEnginePath()
            val realEngineURL = engineOptions.realServerUrl + engineURLPath
            WLog.d("CyriVia", "WebSquare Engine Update:${engineOptions.tag}", "engineURL: $realEngineURL")
            return coroutineScope {
                // An empty Android path stops the update before any download is started.
                if (engineURLPath.isEmpty()) return@coroutineScope false

                val mainJSAsync = async { updateJsFile(PluginScript.JAVA_VER_JS_ALL) }
                val uiJSAsync = async { updateJsFile(PluginScript.JAVA_VER_JS_UI_ALL) }
                val updateEngine = async {
                    val engineTempZipFile = File(engineOptions.storagePath, serverVersion + ".zip")
                    // The extraction target is storagePath/websquare, whereas the service pack 5
                    // routine extracts into storagePath itself.
                    val downloadZipSuccess = runEngineDownloadAndUnzip(
                        WsEngineDownloadAndUnzip(
                            realEngineURL,
                            engineOptions.storagePath + File.separator + "websquare",
                            engineTempZipFile,
                        ),
                    )
                    // A failed download or unzip reports error_F001 with the URL and makes this
                    // job return false.
                    if (!downloadZipSuccess) {
                        callback.onMatrixError(engineOptions.tag, MatrixError("error_F001", ErrorMsg.getErrMsg("error_F001"), "Extract Zip Fail.", "Please Check Engine ZIP File in Server. [$realEngineURL]", engineOptions.serverData))
                        return@async false
                    }
                    true
                }

                // The jobs are awaited one after another, so all three finish before their results
                // are combined.
                val mainJsSuccess = mainJSAsync.await()
                val uiJsSuccess = uiJSAsync.await()
                val engineSuccess = updateEngine.await()

                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] mainJSResult = $mainJsSuccess")
                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] uiJSResult = $uiJsSuccess")
                WLog.d("CyriVia", "[WebSquare Engine Update:${engineOptions.tag}] engineResourceResult = $engineSuccess")
                mainJsSuccess && uiJsSuccess && engineSuccess
            }
        }

        /**
         * Same flow as doServerUpdate minus the UI script: the loader script and the engine
         * download run concurrently.
         */
        private suspend fun doServerUpdateAboveSp5(matrix: WebsquareEngineUpdate): Boolean {
            matrix.setUpdateState(UpdateState.ENGINE_UPDATE_FROM_SERVER.ordinal)

            val path = serverEnginePathOf(matrix)
            val engineURL = matrix.engineOptions.realServerUrl + path

            WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "engineURL: $engineURL")

            // An empty Android engine path returns false, with the state already set to SERVER.
            if (path.isEmpty()) return false

            return coroutineScope {
                val mainJSPromise = async {
                    mainJsAboveSp5()
                }
                val enginePromise = async {
                    updateEngineAboveSp5(engineURL, matrix)
                }
                val mainJSResult = mainJSPromise.await()
                val engineResourceResult = enginePromise.await()

                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "mainJSResult = $mainJSResult")
                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "engineResourceResult = $engineResourceResult")

                (mainJSResult && engineResourceResult)
            }
        }

        /**
         * Passes JAVA_VER_JS_ALL, whose fileName HybridPluginAll.js becomes the name of the loader
         * output file.
         */
        private suspend fun mainJsAboveSp5(): Boolean = updateJsFileAboveSp5(PluginScript.JAVA_VER_JS_ALL)

        /**
         * Runs the engine download; the engine zip is extracted directly into the storage path.
         */
        private suspend fun updateEngineAboveSp5(realEngineURL: String, matrix: WebsquareEngineUpdate): Boolean {
            val engineTempZipFile = File(engineOptions.storagePath, serverVersion + ".zip")
            val downloadZipSuccess = runEngineDownloadAndUnzip(
                WsEngineDownloadAndUnzip(
                    realEngineURL,
                    engineOptions.storagePath,
                    engineTempZipFile,
                ),
            )
            // The error text matches doServerUpdate, so failures in either routine look alike to
            // the callback.
            if (!downloadZipSuccess) {
                callback.onMatrixError(engineOptions.tag, MatrixError("error_F001", ErrorMsg.getErrMsg("error_F001"), "Extract Zip Fail.", "Please Check Engine ZIP File in Server. [$realEngineURL]", engineOptions.serverData))
                return false
            }
            return true
        }

        /**
         * Runs generateEngineJsResult on Dispatchers.IO and waits for it. The script's event name
         * picks the request path and its fileName names the output file.
         */
        private suspend fun generateEngineJSFromServer(pluginScript: PluginScript, matrix: WebsquareEngineUpdate): Boolean {
            return coroutineScope {
                val eventName = pluginScript.eventName
                val fileName = pluginScript.fileName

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
            // Example: JAVA_VER_JS_UI_ALL maps to javascriptHybridOthers.wq and is saved as
            // HybridPluginAll_ui_4.js; any other event name gets an empty request path.
            val requestPath = when {
                eventName == PluginScript.JAVA_VER_JS_ALL.eventName -> "javascriptHybrid.wq?v=1&compression=always"
                eventName == PluginScript.JAVA_VER_JS_UI_ALL.eventName -> "javascriptHybridOthers.wq?v=1&compression=always"
                else -> ""
            }
            return try {
                val responseBody = coroutineScope {
                    async {
                        // A null coreService throws here and is caught below, so it ends as
                        // error_N003 just like a network failure.
                        matrix.engineOptions.coreService!!.getEngineDownload(requestPath.removePrefix("/"))
                    }.await()
                }

                // An HTTP error status reports error_N003 without touching any file.
                if (!responseBody.isSuccessful) {
                    matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath]", matrix.engineOptions.serverData))
                    return false
                }

                // The script goes into storagePath/websquare, next to the service pack 4 engine
                // files.
                val filePath = websquareStoragePathOf(matrix)
                val file = File(filePath, fileName)
                if (!file.parentFile?.exists()!!) file.parentFile?.mkdirs()
                // The whole body is read into memory and written over any existing file of that
                // name.
                FileOutputStream(file).use { output -> output.write(responseBody.body()?.bytes()) }
                WLog.d("CyriVia", "WebSquare Engine Update:" + matrix.engineOptions.tag, "Generate $fileName Finished from server.")
                true
            } catch (e: Throwable) {
                WLog.e(e.message, e)
                // Any thrown error, including a failed write, becomes error_N003 with the
                // exception message appended.
                matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath, ${e.message}]", matrix.engineOptions.serverData))
                false
            }
        }

        /**
         * Downloads the engine loader JS from the server and writes it to the given file.
         * Reports an error through the callback on failure.
         */
        private suspend fun generateEngineJsSp5Result(matrix: WebsquareEngineUpdate, fileName: String): Boolean {
            // The loader is always requested with this one path, whatever script the caller
            // passed.
            val requestPath = "javascriptLoader.wq?webpackType=all"
            return try {
                val responseBody = coroutineScope {
                    async {
                        matrix.engineOptions.coreService!!.getEngineDownload(requestPath.removePrefix("/"))
                    }.await()
                }

                if (!responseBody.isSuccessful) {
                    matrix.callback.onMatrixError(matrix.engineOptions.tag, MatrixError("error_N003", ErrorMsg.getErrMsg("error_N003"), "Engine JS Generation Error.", "Please Check Server Status or Connection. [$requestPath]", matrix.engineOptions.serverData))
                    return false
                }

                // Written under storagePath/websquare/_websquare_, which
                // onServicePackVersionChanged removes along with its parent.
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

    // 서버에서 Engine 을 내려받아 destPath 에 압축을 푼다.
    private suspend fun runEngineDownloadAndUnzip(unzip: WsEngineDownloadAndUnzip): Boolean = withContext(Dispatchers.IO) {
        WLog.i(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Engine download from server..")
        runCatching {
            // requestEngineDownload increments the per-URL count before making the call.
            val response = async { requestEngineDownload(unzip) }.await()
            // A non-success HTTP status throws, so the failure branch below logs it and the result
            // is false.
            when (response.isSuccessful) {
                true -> Unit
                false -> throw Exception("server response is failure.")
            }
            // The body is read fully into a byte array; a null body throws through !! and the
            // result is also false.
            val bytes = async(Dispatchers.IO) { response.body()!!.bytes() }.await()
            // The bytes are unzipped from memory, with buffer size MatrixLocalConst.BUFFER, into
            // unzip.destPath.
            BufferedInputStream(ByteArrayInputStream(bytes), MatrixLocalConst.BUFFER).use { stream ->
                when (UnzipUtils.unzipStream(TAG, stream, unzip.destPath)) {
                    true -> Unit
                    false -> throw Exception("unzipStream fail...")
                }
                // The request count for this url is removed only after a successful unzip. On failure
                // the entry stays.
                downloadRequestCounts.remove(unzip.url)
            }
        }.onFailure {
            WLog.e(it.stackTraceToString())
            WLog.d(TAG, "WebSquare Engine Update:${engineOptions.tag}", "Download Fail...")
        }.isSuccess
    }

    // 다운로드 요청을 url 별로 기록(요청 횟수)하고 서버에 Engine zip 을 요청한다.
    private suspend fun requestEngineDownload(unzip: WsEngineDownloadAndUnzip): Response<ResponseBody> {
        // Example: the first request for a URL stores 1, and a retry before any successful unzip
        // stores 2.
        downloadRequestCounts[unzip.url] = (downloadRequestCounts[unzip.url] ?: 0) + 1
        return engineOptions.coreService!!.getEngineDownload(unzip.url)
    }
    // endregion

    // region [ Update Step 4 ] => 업데이트 완료, 업데이트 결과 확인, DataStore에 업데이트 후 버전 기록.
    override suspend fun performUpdate(result: Boolean): Boolean {
        // A false result returns at once, so no version is recorded and the stored engine version
        // stays as the earlier steps saved it.
        if (!result) return false

        // Example: after a server update updateState is 2 (ENGINE_UPDATE_FROM_SERVER), and the
        // message names targetEngineVersion.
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

        // Both versions are written under this app id even when no update ran, using the values
        // needsUpdate computed.
        dataStoreRepo.saveWorkerData(
            PreferenceKeys.ENGINE_VERSION,
            engineVersionData,
            targetEngineVersion, // Engine Version
            serverConfigAppId
        )

        // websquareSpVersion is the string from checkServicePackVersion; the next run compares
        // against it to detect a service pack change.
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
        /**
         * Stored in updateState by ordinal: 0 is none, 1 is local and 2 is server, so reordering
         * the entries changes these numbers.
         */
        ENGINE_UPDATE_NONE, ENGINE_UPDATE_FROM_LOCAL, ENGINE_UPDATE_FROM_SERVER
    }
    // endregion

    // region [ ServicePack Version 정의 Code ]
    enum class ServicePackVersion(val version: String) {
        /**
         * Matched by string against websquareSpVersion. "-1" is the value checkServicePackVersion
         * stores when parsing fails.
         */
        SP4("4"), SP5("5"), UNSUPPORTED("-1")
    }
    // endregion

    // region [ Event 처리 Code ]
    enum class PluginScript(val eventName: String, val fileName: String) {
        /**
         * eventName selects the request path in generateEngineJsResult, and fileName names the
         * file that is written.
         */
        JAVA_VER_JS_ALL("java_ver_js_all", "HybridPluginAll.js"),
        JAVA_VER_JS_UI_ALL("java_ver_js_ui_all", "HybridPluginAll_ui_4.js"),
    }
    // endregion

    companion object {
        /**
         * Tag passed to WLog calls across this class.
         */
        private const val TAG = "CyriVia"

        // 업데이트 단계 클래스(DoLocalUpdateCoroutine, GenerateEngineJs*, UnzipLocalEngineResult)가 읽는 private 필드 접근자
        internal fun localVersionOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.localVersion
        internal fun currentVersionOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.currentVersion
        internal fun serverConfigAppIdOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.serverConfigAppId
        internal fun localEnginePathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.localEnginePath
        internal fun localWebsquareDirOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.localWebsquareDir
        internal fun storagePathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.storagePath()
        internal fun websquareStoragePathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.websquareStorageDir()
        /**
         * engineJsPathOf and websquareStoragePathOf return the same storagePath/websquare folder.
         */
        internal fun engineJsPathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.websquareEngineDir()
        /**
         * Gives the _websquare_ subfolder, the same folder generateEngineJsSp5Result writes to.
         */
        internal fun engineMarkerPathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.tempWebsquareDir()
        internal fun serverEnginePathOf(engineUpdate: WebsquareEngineUpdate): String = engineUpdate.serverEnginePath()
        internal fun setUpdateState(engineUpdate: WebsquareEngineUpdate, state: Int) = engineUpdate.setUpdateState(state)

        // Local update from service pack 5: 마지막 .zip 파일 이름을 fileNameRef 에 담는다.
        internal fun setZipPathAboveSp5Task(manager: AssetManager, engineUpdate: WebsquareEngineUpdate, fileNameRef: Ref.ObjectRef<String>) {
            /**
             * ZIP파일 찾기
             */
            val fileList = manager.list(engineUpdate.localEnginePath)
            // Each matching name overwrites fileNameRef.element, leaving the last .zip in the
            // listing. With no match, the ref keeps whatever value the caller put in it.
            fileList?.filter {
                it.endsWith(".zip", true)
            }?.forEach {
                fileNameRef.element = it
            }
        }

        // Local update from service pack 5: 엔진 로더 JS(JAVA_VER_JS_ALL)만 생성한다.
        internal suspend fun mainJsAboveSp5Task(downloader: EngineDownloader): Boolean {
            /**
             * 알맹이 실행
             */
            return downloader.generateEngineJsFromLocalAboveSp5(PluginScript.JAVA_VER_JS_ALL)
        }
    }
}
