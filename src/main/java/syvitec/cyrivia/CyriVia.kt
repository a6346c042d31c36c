/*
 * Hosts a web-view engine inside a FragmentActivity. Construction wires shared state, the
 * permission and activity-result launchers and a back-press handler. After that, start runs
 * configuration and the update check, create and makeWebView build web views from per-tag engine
 * options, and reset and setUserResources manage stored resources. Camera, recorder, gallery and
 * plugin launches store the pending request in requestPermissionModel or
 * startActivityForResultModel before launching; the matching result callback reads that model back
 * to route the outcome to the page's file-chooser callback, the WebViewManager or a web view.
 * Failures are reported as MatrixError codes through CyriViaCallback.onMatrixError rather than
 * thrown, and state is shared with other code through the CyriViaData object.
 */
package syvitec.cyrivia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.bridge.PluginEntry
import app.bridge.WhitelistManager
import usecase.ConfigurationUseCase
import app.webview.WebViewManager
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.datastore.cyriViaDataStore
import syvitec.cyrivia.base.db.CyriViaDB
import syvitec.cyrivia.base.db.entity.UserResourceEntity
import syvitec.cyrivia.base.encrypt.Encryption
import syvitec.cyrivia.base.encrypt.EncryptionImpl
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst.Intent.Code
import syvitec.cyrivia.config.MatrixLocalConst.PermissionCode
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.model.RequestPermissionModel
import syvitec.cyrivia.model.StartActivityForResultModel
import syvitec.cyrivia.task.NativePluginWorkManager
import syvitec.cyrivia.unmanaged.UserResourceModel
import syvitec.cyrivia.unmanaged.UserResourceRequestType
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.CryptoHelper
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.addPostfix
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CoreInterfaceImpl
import syvitec.cyrivia.view.core.CorePlugin
import syvitec.cyrivia.view.core.CorePreferences
import syvitec.cyrivia.view.serverselect.WMSelectServerActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The context must be a FragmentActivity, because the activity property casts it and throws
 * ClassCastException otherwise. Because the init block registers activity-result launchers, an
 * instance has to be built before that activity reaches the STARTED state.
 */
class CyriVia(val context: Context, val callback: CyriViaCallback) {

    /**
     * Set by requestPermissions just before the permission dialog opens and read by
     * onRequestPermissionsResult. While it is null, the result is treated as request code -1 and
     * goes to the last web view's interface.
     */
    private var requestPermissionModel: RequestPermissionModel? = null
    /**
     * Holds only the most recent launch: startActivityForResult overwrites it and onActivityResult
     * reads it. A second launch before the first result returns would route that first result with
     * the newer request code, and reading it before any launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startActivityForResultModel: StartActivityForResultModel

    internal val activity = context as FragmentActivity
    /**
     * Tied to the activity's lifecycle, so every coroutine launched here is cancelled when the
     * activity is destroyed.
     */
    internal var scope = activity.lifecycleScope
    internal lateinit var coreInterface: CoreInterfaceImpl
    /**
     * Created on first use from the application context, so this store, the database and the
     * encryption object do not hold the activity.
     */
    internal val dataStoreRepo: DataStoreRepository by lazy { DataStoreRepository(context.applicationContext.cyriViaDataStore) }
    internal val database: CyriViaDB by lazy { CyriViaDB.getInstance(context.applicationContext) }
    internal val encryption: Encryption by lazy { EncryptionImpl(context.applicationContext) }
    internal val configurationUseCase: ConfigurationUseCase = ConfigurationUseCase(context)
    /**
     * Property initializers run in declaration order before the init block, so WebViewManager
     * receives this instance before the launchers are registered and before CyriViaData.cyriVia is
     * set.
     */
    val matrixWebViewUseCase: WebViewManager = WebViewManager(this, scope)
    internal lateinit var corePreferences: CorePreferences
    internal val mutex = Mutex()
    internal lateinit var pluginEntries: List<PluginEntry>
    internal var nativePluginWorkManager: NativePluginWorkManager

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    init {
        CommonUtils.init(activity) //library utils init.
        ErrorMsg.init(context.applicationContext) //library error message util init.
        //load CyriViaData Object
        CyriViaData.cyriVia = this
        WhitelistManager.applyAll()
        nativePluginWorkManager = NativePluginWorkManager(activity, scope)
        nativePluginWorkManager.cleanUpWork()
        // Registration has to happen during construction because androidx only accepts
        // registerForActivityResult before the activity is STARTED. Each launcher is then reused
        // for every later request.
        permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            onRequestPermissionsResult(permissions)
        }

        activityResultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResult(it)
        }
        // Registered with the activity as lifecycle owner, so the dispatcher drops the handler
        // automatically when the activity is destroyed.
        addBackPressedEventListener()
    }

    /**
     * Runs CreateCoroutine on the IO dispatcher. Any exception it throws is logged and reported as
     * error_N001 against engineOptions.tag rather than the tag argument, with serverData attached.
     */
    fun create(tag: String, serverData: ServerData, engineOptions: WebViewEngineOptions = WebViewEngineOptions()) {
        val startTime = System.currentTimeMillis()
        // CreateCoroutine logs the elapsed time in milliseconds since this call, and its callbacks
        // use engineOptions.tag.
        launchSafety(scope, Dispatchers.IO,
            block = {
                CreateCoroutine(engineOptions, this@CyriVia, tag, serverData, startTime).execute()
            },
            exceptionHandler = { exception ->
                WLog.e(ErrorMsg.getErrMsg("error_N001"), exception)
                callback.onMatrixError(
                    engineOptions.tag,
                    MatrixError(
                        "error_N001",
                        ErrorMsg.getErrMsg("error_N001"),
                        "create exception.",
                        "check errorReason.",
                        serverData
                    )
                )
            }
        )
    }

    /**
     * Returns null when the configuration has no options for the tag; makeWebView and start turn
     * that null into error_N005.
     */
    fun getCurrentEngineOptions(tag: String): WebViewEngineOptions? =
        configurationUseCase.getEngineOptions(tag)

    /**
     * Reads the server groups for the active profile. On any exception it reports error_N006 with
     * an empty tag and returns null instead of throwing.
     */
    fun getServerGroupFromConfig(): List<ServerGroup>? {
        return try {
            configurationUseCase.getServerGroups(Profile.getActiveProfileInfo(context))
        } catch (e: Exception) {
            WLog.e(e.message, e)
            callback.onMatrixError(
                "",
                MatrixError(
                    "error_N006",
                    ErrorMsg.getErrMsg("error_N006"),
                    "please, check CyriViaConfig.yaml file.",
                    "check errorReason.",
                )
            )
            null
        }
    }

    //start webView을 호출할때 어디서 호출했는지 확인할 수 있는 변수 주입.
    @SuppressLint("ClickableViewAccessibility")
    fun makeWebView(tag: String, startWebViewInterface: CyriViaData.StartWebViewInterface? = null) {
        // With a start interface, each call gets its own options object made by copy(uuid, it)
        // with a fresh random UUID, and that object is appended to CyriViaData.engineOptionsList.
        // Two calls for the same tag therefore add two list entries. Without an interface, the
        // tag's options are used as returned.
        val result = if (startWebViewInterface != null) {
            val uuid = UUID.randomUUID().toString()
            configurationUseCase.getEngineOptions(tag)?.let { it.copy(uuid, it) }.also {
                it?.let { CyriViaData.engineOptionsList.add(it) }
            }
        } else {
            configurationUseCase.getEngineOptions(tag)
        }

        // Covers an unknown tag; the error carries an empty tag because no options exist to name
        // it.
        if (result == null) {
            callback.onMatrixError(
                "",
                MatrixError(
                    "error_N005",
                    ErrorMsg.getErrMsg("error_N005"),
                    "check tag value. (makeWebView)",
                    "check tag value.",
                )
            )
            return
        }

        // Configuration loading runs on the default dispatcher and reports back through
        // WebViewCreateCallback and ConfigErrorCallback. An exception escaping the block becomes
        // error_N005 with the exception message, tagged with the chosen options' tag.
        launchSafety(scope, Dispatchers.Default,
            block = {
                val appId = context.applicationContext.packageName
                configurationUseCase.loadConfiguration(
                    scope,
                    appId,
                    result,
                    WebViewCreateCallback(this@CyriVia, result, startWebViewInterface),
                    ConfigErrorCallback(this@CyriVia, result)
                )
            },
            exceptionHandler = { exception ->
                WLog.e(exception.message, exception)
                callback.onMatrixError(
                    result.tag,
                    MatrixError(
                        "error_N005",
                        ErrorMsg.getErrMsg("error_N005"),
                        exception.message,
                        "check exception stacktrace."
                    )
                )
            }
        )

    }

    private fun addBackPressedEventListener() {
        activity.onBackPressedDispatcher.addCallback(activity, BackPressHandler(activity, this))
    }

    /**
     * Walks the tree top-down and deletes each entry recursively. The first entry that cannot be
     * deleted raises an Exception whose message is errorMsg followed by the entry name: errorMsg
     * "x" and entry "a.txt" give "x (a.txt)". A missing dir is a no-op.
     */
    internal fun deleteDirectory(dir: File, errorMsg: String) {
        if (dir.exists()) {
            dir.walk().forEach {
                if (!it.deleteRecursively()) throw Exception("$errorMsg (${it.name})")
            }
        }
    }

    /**
     * Routes permission results by the stored request code. The camera and recorder codes open the
     * capture app only if every requested permission was granted; otherwise the page's file
     * chooser receives null. Any other code, including -1 when nothing was stored, goes to the
     * interface of the last web view in CyriViaData.webViewList, which must not be empty.
     */
    fun onRequestPermissionsResult(permissions: Map<String, Boolean>) {
        val requestCode = requestPermissionModel?.requestCode ?: -1

        if (requestCode == PermissionCode.WEBVIEW_CAMERA || requestCode == PermissionCode.WEBVIEW_RECORDER) {
            var grantResults = true
            var isFinishDontAsk = false
            // isFinishDontAsk becomes true if any permission, granted or not, reports no rationale
            // to show. It only decides whether the denial toast appears.
            permissions.forEach { permission ->
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.key)) isFinishDontAsk = true
                if (!permission.value) grantResults = false
            }
            when (requestCode) {
                PermissionCode.WEBVIEW_CAMERA -> {
                    if (grantResults) {
                        openCamera()
                    } else {
                        if (isFinishDontAsk) CommonUtils.showToast(
                            CommonUtils.getResourceID("permission_denied_camera", "string")
                        )
                        // Completing the file-chooser callback with null ends the page's pending
                        // file input with no file.
                        CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
                    }
                }

                PermissionCode.WEBVIEW_RECORDER -> {
                    if (grantResults) {
                        openRecorder()
                    } else {
                        if (isFinishDontAsk) CommonUtils.showToast(
                            CommonUtils.getResourceID("permission_denied_recorder", "string")
                        )
                        CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
                    }
                }
            }
        } else {
            CyriViaData.webViewList.last().coreInterface.onRequestPermissionsResult(
                requestCode,
                permissions
            )
        }
    }

    /**
     * The intent and request code come from the model stored by startActivityForResult, not from
     * result. So intent is the intent that was launched, while data is what the other app
     * returned.
     */
    private fun onActivityResult(result: ActivityResult) {
        val intent = startActivityForResultModel.intent
        val requestCode = startActivityForResultModel.requestCode
        val resultCode = result.resultCode
        val data = result.data
        when (requestCode) {
            Code.FILE_CHOOSER_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the EXTRA_OUTPUT Uri and may return no data, so the
                    // saved Uri is put on the launched intent for parseResult to read back as the
                    // single selected file.
                    intent.data = CyriViaData.webViewCameraUri

                    CyriViaData.webViewFilePathsCallback?.onReceiveValue(
                        FileChooserParams.parseResult(resultCode, intent)
                    )
                } else {
                    CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
                }
                // Both shared fields are cleared after every camera, recorder or gallery result,
                // so a later chooser cannot receive an old Uri or callback.
                CyriViaData.webViewCameraUri = null
                CyriViaData.webViewFilePathsCallback = null
            }

            Code.FILE_CHOOSER_RECORDER -> {
                // The recording app returns the Uri in its own result data, so parseResult reads
                // data directly; with RESULT_OK but no data, the callback receives null.
                if (resultCode == Activity.RESULT_OK) {
                    CyriViaData.webViewFilePathsCallback?.onReceiveValue(
                        FileChooserParams.parseResult(resultCode, data)
                    )
                } else {
                    CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
                }
                CyriViaData.webViewCameraUri = null
                CyriViaData.webViewFilePathsCallback = null
            }

            Code.FILE_CHOOSER_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    var isMulti = false
                    // Only the multi-pick or ACTION_SEND_MULTIPLE intents that were launched are
                    // checked for a "selectedItems" extra. From API 33 the class-taking overload
                    // of getParcelableArrayList is used, and older releases use the typed form.
                    if (intent.action == Intent.ACTION_SEND_MULTIPLE || intent.action == "android.intent.action.MULTIPLE_PICK") {
                        data?.extras?.let { bundle ->
                            val selectItems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bundle.getParcelableArrayList("selectedItems", Uri::class.java)
                            } else {
                                bundle.getParcelableArrayList<Uri>("selectedItems")
                            }

                            val filePathCallback = CyriViaData.webViewFilePathsCallback
                            if (selectItems != null && selectItems.size > 0) {
                                filePathCallback?.onReceiveValue(selectItems.toTypedArray())
                            } else {
                                filePathCallback?.onReceiveValue(null)
                            }
                            // isMulti is true only when extras existed and a file-chooser callback
                            // was present. For example, a multi-pick with extras but no callback
                            // still falls through to forwardActivityResult.
                            isMulti = filePathCallback != null
                        }
                    }
                    // Single picks, multi-picks without extras and multi-picks with no callback
                    // are passed to WebViewManager.forwardActivityResult together with the result
                    // code.
                    if (!isMulti) {
                        matrixWebViewUseCase.forwardActivityResult(data, resultCode)
                    }
                } else {
                    CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
                }
                CyriViaData.webViewCameraUri = null
                CyriViaData.webViewFilePathsCallback = null
            }

            else -> {
                // Any other request code is dispatched to a web view. single requires exactly one
                // web view in the list with the stored webViewId, and it throws when there are
                // none or several, before the dispatcher is launched.
                CyriViaData.webViewList.single {
                    it.matrixWebView.id == startActivityForResultModel.webViewId
                }.also {
                    // ActivityResultDispatcher runs in a coroutine on the lifecycle scope, and its
                    // exceptions go to ErrorLogHandler.
                    launchSafety(
                        scope,
                        block = { ActivityResultDispatcher(it, requestCode, resultCode, data)() },
                        exceptionHandler = ErrorLogHandler
                    )
                }

            }
        }
    }

    /**
     * The default argument is evaluated at each call, so the configuration is read again every
     * time. The list is sent to WMSelectServerActivity under the extra key "serverGroup".
     */
    fun showServerSelect(serverGroups: List<ServerGroup>? = getServerGroupFromConfig()) {
        launchSafety(scope,
            block = {
                val intent = Intent(activity, WMSelectServerActivity::class.java)
                intent.putExtra("serverGroup", serverGroups as ArrayList<ServerGroup>)
                activity.startActivity(intent)
            },
            exceptionHandler = ErrorLogCallback
        )
    }

    /**
     * Looks up the tag's options, then on the IO dispatcher runs prepare, validate and apply in
     * that order and stores the options back under the tag. The update step is built from options
     * read again after setEngineOptions, so it sees what was just stored, and startTime is passed
     * to MatrixStartCallback. A missing tag yields error_N005 at once; an exception at any step
     * yields error_N005 with its message.
     */
    fun start(tag: String) {
        val startTime = System.currentTimeMillis()
        val engineOptions = configurationUseCase.getEngineOptions(tag)
        WLog.d("start engineOptions: $engineOptions")

        if (engineOptions == null) {
            callback.onMatrixError(
                tag,
                MatrixError(
                    "error_N005",
                    ErrorMsg.getErrMsg("error_N005"),
                    "check tag value. (start)",
                    "check tag value.",
                )
            )
            return
        }

        launchSafety(scope, Dispatchers.IO,
            block = {
                configurationUseCase.prepareConfiguration(engineOptions)
                configurationUseCase.validateConfiguration(engineOptions)
                configurationUseCase.applyConfiguration(engineOptions)
                configurationUseCase.setEngineOptions(tag, engineOptions)
                WLog.system("[start] $tag configuration complete.")

                InAppUpdateUseCase(context, dataStoreRepo, configurationUseCase.getEngineOptions(tag)!!)
                    .updateStart(callback, MatrixStartCallback(this@CyriVia, startTime))
            },
            exceptionHandler = { exception ->
                WLog.e(exception.message, exception)
                callback.onMatrixError(
                    engineOptions.tag,
                    MatrixError(
                        "error_N005",
                        ErrorMsg.getErrMsg("error_N005"),
                        exception.message,
                        "check exception stacktrace."
                    )
                )
            }
        )
    }

    /**
     * Without a webViewId, the last web view in CyriViaData.webViewList is used. The photo goes
     * into the external cache, named by a 14-digit local timestamp plus ".jpg", so two captures in
     * the same second share one name. Its content Uri comes from FileProvider with the authority
     * of package name plus ".provider", which must match a provider the app declares or
     * getUriForFile throws.
     */
    fun openCamera(webViewId: Int? = null) {
        val webViewId = webViewId ?: CyriViaData.webViewList.last().matrixWebView.id

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val currentTimestamp = SimpleDateFormat(
            "yyyyMMddHHmmss",
            Locale.getDefault()
        ).format(Date(System.currentTimeMillis()))

        val file = File(
            activity.externalCacheDir,
            "${currentTimestamp}.jpg"
        )
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.applicationContext?.packageName}.provider",
            file
        )

        // Stored globally because onActivityResult needs it to build the camera result after the
        // camera app returns.
        CyriViaData.webViewCameraUri = uri
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(cameraIntent, Code.FILE_CHOOSER_CAMERA, webViewId)
    }

    /**
     * Starts from the intent produced by fileChooserParams and narrows it to openable images. Any
     * exception inside the block, including a launch with no matching app, completes the page's
     * file chooser with null and clears it.
     */
    fun openGalleryDefaultChooser(
        fileChooserParams: FileChooserParams?,
        isMultiple: Boolean,
        webViewId: Int? = null
    ) {
        val webViewId = webViewId ?: CyriViaData.webViewList.last().matrixWebView.id

        val intent = fileChooserParams?.createIntent()!!
        runCatching {
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple)

            // onActivityResult looks for this MULTIPLE_PICK action when deciding whether to read
            // the selectedItems extra.
            if (isMultiple)
                intent.action = "android.intent.action.MULTIPLE_PICK"

            // If no app handles the chosen action, ACTION_GET_CONTENT is used instead, keeping the
            // image type and multiple flag already set.
            if (intent.resolveActivity(activity.packageManager) == null) {
                intent.action = Intent.ACTION_GET_CONTENT
            }

            startActivityForResult(
                intent,
                Code.FILE_CHOOSER_GALLERY,
                webViewId
            )
        }.onFailure {
            WLog.d("No Application for image chooser.")
            CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
            CyriViaData.webViewFilePathsCallback = null
        }
    }

    fun openRecorder(webViewId: Int? = null) {
        val webViewId = webViewId ?: CyriViaData.webViewList.last().matrixWebView.id

        val getResult = runCatching {
            val recorderIntent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
            startActivityForResult(recorderIntent, Code.FILE_CHOOSER_RECORDER, webViewId)
        }
        // If no recording app exists, the failure is logged and shown as a toast instead of being
        // thrown, and the page's file input ends with no file.
        getResult.exceptionOrNull()?.run {
            this.printStackTrace()
            WLog.e("No Application for recording.")
            CommonUtils.showToast(ErrorMsg.getErrMsg("recording_app_not_exists"))
            CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
            CyriViaData.webViewFilePathsCallback = null
        }
    }

    /**
     * The model is stored before launching so that onRequestPermissionsResult can tell which
     * request the result belongs to; a newer request replaces the stored one.
     */
    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        requestPermissionModel = RequestPermissionModel(requestCode, permissions)
        permissionLauncher.launch(permissions)
    }

    /**
     * Picker and web-view launches all go through this one launcher, which records the intent,
     * code and web view id for onActivityResult.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, webViewId: Int) {
        startActivityForResultModel = StartActivityForResultModel(intent, requestCode, webViewId)
        activityResultLauncher.launch(intent)
    }

    /**
     * Plugin launches go through coreInterface, which is lateinit and must be assigned before this
     * is called.
     */
    fun startActivityForResultPlugin(
        command: CorePlugin,
        intent: Intent,
        requestCode: Int
    ) {
        coreInterface.startActivityForResult(command, intent, requestCode)
    }

    /**
     * Suspends until the deferred is completed: true only when every reset task reports success,
     * false when one fails. Database rows for appId are deleted first. Then the stored worker data
     * for six preference keys is rewritten for appId, and only after that are the four directory
     * tasks started concurrently. The exception handler is given the same deferred, so the await
     * depends on that handler completing it.
     */
    suspend fun reset(appId: String): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        val startTime = System.currentTimeMillis()

        launchSafety(scope, Dispatchers.IO,
            block = {
                //CyriVia Database Table delete
                database.let { database ->
                    database.localResourceDao().deleteAllByAppId(appId)
                    database.refreshHashDao().deleteAllByAppId(appId)
                    database.userResourceDao().deleteAllByAppId(appId)
                    database.assetZipDao().deleteAllByAppId(appId)
                    // Reloaded from the table after the deletes, so the shared list matches the
                    // rows that remain for other app ids.
                    CyriViaData.userResourceList = database.userResourceDao().getAll()
                }

                dataStoreRepo.let { dataStoreRepo ->
                    dataStoreRepo.run {
                        // Each key's stored map is read and passed back to saveWorkerData together
                        // with an empty string and appId.
                        with (getWorkerStoredDataMap(PreferenceKeys.LOCAL_RESOURCE_HASH)) {
                            saveWorkerData(PreferenceKeys.LOCAL_RESOURCE_HASH, this, "", appId)
                        }

                        with (getWorkerStoredDataMap(PreferenceKeys.REFRESH_TABLE_HASH)) {
                            saveWorkerData(PreferenceKeys.REFRESH_TABLE_HASH, this, "", appId)
                        }

                        with (getWorkerStoredDataMap(PreferenceKeys.ENGINE_VERSION)) {
                            saveWorkerData(PreferenceKeys.ENGINE_VERSION, this, "", appId)
                        }

                        with (getWorkerStoredDataMap(PreferenceKeys.ENGINE_SP_VERSION)) {
                            saveWorkerData(PreferenceKeys.ENGINE_SP_VERSION, this, "", appId)
                        }

                        with (getWorkerStoredDataMap(PreferenceKeys.CUSTOM_UPDATE_E_TAG)) {
                            saveWorkerData(PreferenceKeys.CUSTOM_UPDATE_E_TAG, this, "", appId)
                        }

                        with (getWorkerStoredDataMap(PreferenceKeys.ASSET_ZIP_CHECK_SUM)) {
                            saveWorkerData(PreferenceKeys.ASSET_ZIP_CHECK_SUM, this, "", appId)
                        }
                    }
                }

                val tasks = listOf(
                    async { ResetCacheDirTask(this@CyriVia)() },
                    async { ResetExternalCacheDirTask(this@CyriVia)() },
                    async { ResetInternalStorageTask(this@CyriVia, appId)() },
                    async { ResetExternalStorageTask(this@CyriVia, appId)() }
                )

                // awaited in order, stopping at the first failed task
                if (tasks.all { it.await() }) {
                    deferred.complete(true)
                    // Elapsed time is logged only when every task succeeded.
                    WLog.d("[reset] time taken to delete: ${System.currentTimeMillis() - startTime} ms.")
                } else {
                    deferred.complete(false)
                }
            },
            exceptionHandler = ErrorResultHandler(deferred)
        )
        return deferred.await()
    }

    /**
     * Builds one entity per resource, inserts them grouped by appId, and returns false if any
     * local file could not be hashed or if any exception occurs. A failed hash still stores its
     * entity with an empty hash, so a false result does not mean nothing was saved.
     */
    suspend fun setUserResources(userResources: List<UserResourceModel>): Boolean {
        val deferred = CompletableDeferred<Boolean>()

        withContext(Dispatchers.IO) {
            try {
                var res = true
                mutableListOf<UserResourceEntity>().let { list ->
                    val publicCodePath = ContextCompat.getCodeCacheDir(context)?.canonicalPath.toString()
                    userResources.forEach { userResource ->
                        val encodedPath = userResource.path
                        val appId = userResource.appId
                        val mappingServerUrl = userResource.serverUrl
                        // encodedPath is appended directly after appId, so it is expected to start
                        // with a separator. With code cache "/c", appId "app" and path
                        // "/www/a.js", the result is "/c/app/www/a.js". A path with no slash is
                        // first passed through addPostfix with "/".
                        val capturedEncodedPath =
                            "$publicCodePath${File.separator}$appId${
                                if (encodedPath.contains('/')) {
                                    encodedPath
                                } else {
                                    encodedPath.addPostfix("/")
                                }
                            }"

                        // Only LOCAL resources are hashed, with SHA-1 over the whole file read
                        // into memory. Other request types store an empty hash and never set res
                        // to false.
                        val hash = if (userResource.requestType == UserResourceRequestType.LOCAL) {
                            runCatching {
                                val file = File(capturedEncodedPath)
                                CryptoHelper.HASH.sha1(file.readBytes())
                            }.onSuccess {
                                WLog.d("setUserResources is success. (requestType: ${userResource.requestType}, path: $encodedPath)")
                            }.onFailure {
                                res = false
                                WLog.e("setUserResources is fail. (reason=$it)", it)
                            }.getOrNull() ?: ""
                        } else {
                            WLog.d("setUserResources is success. (requestType: ${userResource.requestType}, path: $encodedPath)")
                            ""
                        }


                        // The stored path is separator plus appId plus encodedPath, with the code
                        // cache path kept in its own field, unlike the combined path used for
                        // hashing.
                        list.add(
                            UserResourceEntity(
                                publicCodePath,
                                "${File.separator}$appId$encodedPath",
                                hash,
                                userResource.requestType.ordinal,
                                appId,
                                mappingServerUrl
                            )
                        )
                    }

                    // groupBy keeps the order in which app ids first appear, and each appId's
                    // entries go to insertAll in a single call.
                    list.groupBy { it.appId }.forEach { (appId, entries) ->
                        database.userResourceDao().run {
                            insertAll(appId, entries)
                            // userResourceList is reloaded from the table after each appId's insert,
                            // so it holds everything stored so far.
                            CyriViaData.userResourceList = getAll()
                        }
                    }
                }
                deferred.complete(res)
            } catch (e: Exception) {
                WLog.e("setUserResources is fail. (exception)", e)
                deferred.complete(false)
            }
        }
        return deferred.await()
    }

}
