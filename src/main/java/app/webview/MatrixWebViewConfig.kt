/*
 * Sets up a WebView for a CyriVia host and routes the messages it sends back. loadWebView sizes
 * and colours the view, then builds a CoreInterfaceImpl whose onMessage goes through the companion
 * dispatchMessage into handleMessage. It then installs the clients, settings and JavaScript
 * bridge, registers a lifecycle observer and adds the view to the shared CyriViaData.webViewList.
 * Page errors reported as "onReceivedError" look that list up by view id, so the entry must exist
 * before such a message arrives. onFileChooserResult hands chooser results to a shared callback,
 * and checkWebViewVersions compares the installed Chrome or system WebView version against a
 * blocklist.
 */
package app.webview

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.model.WebViewModel
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CoreInterfaceImpl
import syvitec.cyrivia.view.core.CoreWebView
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine
import syvitec.cyrivia.view.webview.WMBridge
import syvitec.cyrivia.view.webview.WMChromeClient
import syvitec.cyrivia.view.webview.WMWebViewClient
import kotlinx.coroutines.CoroutineScope
import lifecycle.WMActivityLifecycleObserver
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class MatrixWebViewConfig(
    private val cyrivia: CyriVia,
    private val scope: CoroutineScope,
) {

    /**
     * Chooses the getPackageInfo overload by API level, because Tiramisu and later take
     * PackageInfoFlags; both paths pass flags 0. A missing package throws NameNotFoundException,
     * which every caller here catches.
     */
    private fun getPackageInfoCompat(pm: PackageManager, packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, 0)
        }
    }

    private fun createCoreInterface(
        cyrivia: CyriVia,
        viewId: Int,
        engineOptions: WebViewEngineOptions,
    ): CoreInterfaceImpl =
        object : CoreInterfaceImpl(cyrivia, viewId, engineOptions) {
            override fun onMessage(webViewId: Int, id: String?, data: Any?): Any? {
                // Null id and data become empty strings before dispatch, so handleMessage always
                // gets a non-null id.
                val id = id ?: ""
                val data = data ?: ""
                return dispatchMessage(this@MatrixWebViewConfig, cyrivia, webViewId, id, data)
            }
        }

    /**
     * Only two ids do anything: "onReceivedError" reads errorCode, description and url from a
     * JSONObject, and "exit" finishes the host activity. Other ids are ignored, and the result is
     * always null. A missing key throws JSONException, which is printed and dropped without
     * notifying anyone.
     */
    private fun handleMessage(cyrivia: CyriVia, webViewId: Int, id: String, data: Any?): Any? {
        val activity = cyrivia.activity

        if ("onReceivedError" == id) {
            val json = data as JSONObject
            try {
                val errorCode: Int = json.getInt("errorCode")
                val description = json.getString("description")
                val url = json.getString("url")
                notifyReceivedError(webViewId, errorCode, description, url)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if ("exit" == id) {
            activity.finish()
        }
        return null
    }

    private fun notifyReceivedError(webViewId: Int, errorCode: Int, description: String, url: String) {
        // single needs exactly one list entry whose view id matches; zero or several matches
        // throw.
        val matrixAppView = CyriViaData.webViewList.single {
            it.matrixAppView.view?.id == webViewId
        }.matrixAppView
        // The !! means the "errorUrl" preference must be set, or this throws before anything is
        // launched.
        val errorUrl: String =
            cyrivia.corePreferences.getString(
                "errorUrl",
                null,
            )!!

        // When a normal page fails, the configured error page is loaded. When the error page
        // itself fails, the view is hidden and reported, unless the cause was a host lookup
        // failure. For example, ERROR_HOST_LOOKUP on errorUrl leaves the view visible with no
        // callback, while any other code hides it and sends MatrixError "-999".
        if (url != errorUrl) {
            // Exceptions thrown inside the launched block are logged through WLog.e rather than
            // propagated to the caller.
            scope.launchSafety(
                block = {
                    matrixAppView.showWebPage(errorUrl, false, true, null)
                },
                handleException = { WLog.e(it.message, it) },
            )
        } else {
            val hideView = errorCode != WebViewClient.ERROR_HOST_LOOKUP
            scope.launchSafety(
                block = {
                    if (hideView) {
                        val view = matrixAppView.view!!
                        view.visibility = View.GONE
                        cyrivia.callback.onMatrixError(
                            "",
                            MatrixError(
                                "-999",
                                "Application Error. please, restart application.",
                                "Application Error ($description)",
                                null,
                                null,
                            ),
                        )
                    }
                },
                handleException = { WLog.e(it.message, it) },
            )
        }
    }

    /**
     * Must run before createCoreInterface, because that reads the view id assigned here. The id
     * comes from CommonUtils.getWebViewId applied to the current list, and the layout fills the
     * parent.
     */
    @SuppressLint("ResourceType")
    private fun setupWebView(coreWebView: CoreWebView) {
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        coreWebView.view?.apply {
            id = CommonUtils.getWebViewId(CyriViaData.webViewList)
            this@apply.layoutParams = layoutParams
        }

        // The colour is applied only when the preference is present. A value that cannot be parsed
        // as a number is printed and skipped, leaving the view's background unchanged.
        if (cyrivia.corePreferences.contains("BackgroundColor")) {
            try {
                val backgroundColor = cyrivia.corePreferences
                    .getInteger("BackgroundColor", Color.BLACK)
                coreWebView.view?.setBackgroundColor(backgroundColor)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }

        coreWebView.view?.requestFocusFromTouch()
    }

    /**
     * Each loadWebView call that gets past the init check adds another observer. Each observer is
     * tied to the activity lifecycle and holds the view, the current coreInterface and the plugin
     * work manager.
     */
    private fun registerPlugins(coreWebView: CoreWebView) {
        cyrivia.activity.lifecycle.addObserver(
            WMActivityLifecycleObserver(
                cyrivia.activity,
                coreWebView,
                cyrivia.coreInterface,
                cyrivia.nativePluginWorkManager,
            ),
        )
    }

    fun getCyriVia(): CyriVia {
        return cyrivia
    }

    /**
     * Multiple selection arrives as clipData and every item's uri is passed on. A single data uri
     * goes through parseResult with the resultCode. Anything else passes null, which tells the
     * WebView the chooser was cancelled. Safe calls make each branch a no-op when no callback is
     * pending.
     */
    fun onFileChooserResult(intent: Intent?, resultCode: Int) {
        when {
            intent?.clipData != null -> {
                val filePathCallback = ArrayList<Uri>()
                val clipData = intent.clipData!!
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    filePathCallback.add(uri)
                }
                CyriViaData.webViewFilePathsCallback?.onReceiveValue(filePathCallback.toTypedArray())
            }
            intent?.data != null -> {
                CyriViaData.webViewFilePathsCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent),
                )
            }
            else -> {
                CyriViaData.webViewFilePathsCallback?.onReceiveValue(null)
            }
        }
    }

    fun checkWebViewVersions(
        packageManager: PackageManager,
        onResult: (isChrome: Boolean, isValidVersion: Boolean) -> Unit,
    ) {
        // A missing Chrome gives "". A missing system WebView also gives "", but a null
        // versionName there stays null.
        val chromeVersion: String = try {
            val chromePackageInfo = getPackageInfoCompat(packageManager, "com.android.chrome")
            chromePackageInfo.versionName.orEmpty().trim()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        WLog.d("ChromeVersion = $chromeVersion")

        val systemWebViewVersion: String? = try {
            val systemWebViewPackageInfo = getPackageInfoCompat(packageManager, "com.google.android.webview")
            systemWebViewPackageInfo.versionName?.trim()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        WLog.d("SystemWebView Version = $systemWebViewVersion")

        var isValidVersion = true
        var isChrome = false
        try {
            // Chrome's enabled flag picks which version is compared; if Chrome isn't installed the
            // exception leaves isValidVersion true and isChrome false.
            isChrome = getPackageInfoCompat(packageManager, "com.android.chrome").applicationInfo!!.enabled
            when (isChrome) {
                true -> {
                    // The match is an exact string lookup. If Chrome is enabled and its trimmed
                    // version is in invalidWebViewVersion, the result is onResult(true, false); a
                    // disabled Chrome compares the system WebView version instead.
                    if (CyriViaConfig.invalidWebViewVersion.contains(chromeVersion)) {
                        isValidVersion = false
                    }
                }
                false -> {
                    if (CyriViaConfig.invalidWebViewVersion.contains(systemWebViewVersion)) {
                        isValidVersion = false
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Called synchronously and exactly once, including when every lookup failed.
        onResult(isChrome, isValidVersion)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadWebView(
        engineOptions: WebViewEngineOptions,
        packageName: String,
        isTab: Boolean,
        coreWebView: CoreWebView,
        callback: CyriViaCallback,
        onSuccess: (WebView) -> Unit,
        onError: (MatrixError) -> Unit,
    ) {
        // Android requires the data directory suffix to be set before any WebView is created in
        // the process, so this runs first and only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (packageName != processName) {
                // Processes other than the main one get their own WebView data directory.
                WebView.setDataDirectorySuffix(processName)
            }
        }

        // init webview
        setupWebView(coreWebView)

        // A CoreWebView that is already initialized is refused with error_W1005. setupWebView has
        // already changed its id and layout by then, and nothing is added to the list.
        if (coreWebView.isInitialized) {
            onError(
                MatrixError(
                    "error_W1005",
                    ErrorMsg.getErrMsg("error_W1005"),
                    "Internal Error.",
                    "",
                    engineOptions.serverData,
                ),
            )
        } else {
            // The interface is stored on cyrivia first, so init, setPluginManager and
            // registerPlugins all use this one instance. The view must be non-null because its id
            // is read with !!.
            cyrivia.coreInterface = createCoreInterface(cyrivia, coreWebView.view?.id!!, engineOptions)
            coreWebView.init(cyrivia.coreInterface, cyrivia.pluginEntries, cyrivia.corePreferences)
            cyrivia.coreInterface.setPluginManager(coreWebView.pluginManager)

            // DefaultVolumeStream
            val defaultVolumeStream = cyrivia.corePreferences.getString("DefaultVolumeStream", "")
            // Only "media", in any letter case, sends hardware volume keys to STREAM_MUSIC; any
            // other value keeps the activity default.
            if (defaultVolumeStream?.lowercase(Locale.getDefault()) == "media") {
                cyrivia.activity.volumeControlStream = AudioManager.STREAM_MUSIC
            }

            // Both this cast and the engine casts below require the core view to be an android
            // WebView backed by SystemWebViewEngine; otherwise they throw.
            val webView: WebView = coreWebView.view as WebView

            val assetLoader = CommonUtils.makeWebViewAssetLoader()
            // For example, a view id of 3 gives "cyrivia_3", which is also written back to
            // engineOptions.webViewId.
            val webViewTag = "cyrivia_" + webView.id
            engineOptions.webViewId = webViewTag
            webView.webViewClient = WMWebViewClient(coreWebView.engine as SystemWebViewEngine, webViewTag, assetLoader)
            webView.webChromeClient = WMChromeClient(coreWebView.engine as SystemWebViewEngine)
            webView.setBackgroundColor(CommonUtils.getResourceID("color", "transparent"))

            // JavaScript has to be enabled for pages to call the bridge added just below. File
            // access and the default cache mode are also set here.
            webView.settings.run {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                allowFileAccess = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            // Page scripts reach this bridge as window.cyriviaBridge.
            webView.addJavascriptInterface(WMBridge(scope, callback), "cyriviaBridge")
            registerPlugins(coreWebView)

            // The entry is added last, once setup has succeeded. From then on, notifyReceivedError
            // can find this view by id, and later setupWebView calls pass a list that includes it.
            CyriViaData.webViewList.add(
                WebViewModel(
                    engineOptions.tag,
                    webView,
                    coreWebView,
                    cyrivia.coreInterface,
                    assetLoader,
                    isTab,
                ),
            )

            onSuccess(webView)
        }
    }

    companion object {

        /**
         * Forwards to the private handleMessage of the given config. The anonymous
         * CoreInterfaceImpl passes the config instance that created it.
         */
        fun dispatchMessage(
            config: MatrixWebViewConfig,
            cyrivia: CyriVia,
            webViewId: Int,
            id: String,
            data: Any?,
        ): Any? {
            return config.handleMessage(cyrivia, webViewId, id, data)
        }
    }
}
