/*
 * Holds the settings a web-view engine instance is built from: server data, HTTP client builder,
 * storage path, script and font lists, and offline and back-press flags. The resource, font and
 * engine paths are derived from the app id in serverData. A new tag can be applied over another
 * instance's settings with the two-argument copy. isOffline combines the stored flag with a live
 * network check.
 */
package syvitec.cyrivia.config

import syvitec.cyrivia.base.db.entity.AssetZipEntity
import syvitec.cyrivia.base.retrofit.CoreServiceModule
import syvitec.cyrivia.model.LocalResourceHashModel
import syvitec.cyrivia.utils.CommonUtils
import okhttp3.OkHttpClient

/**
 * Every parameter has a default, so a no-argument instance is valid. exceptionServiceFilterList is
 * val, but its list contents can still change.
 */
data class WebViewEngineOptions(
    var tag: String = "",
    var serverData: ServerData? = null,
    var realServerUrl: String? = "",
    var coreService: CoreServiceModule? = null,
    var useOfflineMode: Boolean = false,
    var okHttpClientBuilder: OkHttpClient.Builder? = null,
    var serverConfig: MatrixServerConfig? = null,
    var storagePath: String = "",
    var isWebsquare: Boolean = false,
    var useLocalWebsquareEngine: Boolean = false,
    var websquareSpVersion: String = "5",
    var hybridJsFileList: List<String> = listOf(
        "cyrivia.js", "cyrivia_plugins.js", "plugins/"
    ),
    var useAllRemote: Boolean = false,
    var matrixJsInternalPath: String = "/",
    var cyriviaServlet: String = "cyrivia",
    var webViewId: String = "",
    var webViewFontList: MutableList<String> = ArrayList(),
    val exceptionServiceFilterList: MutableList<String> = ArrayList(),
    var assetFileList: MutableList<AssetZipEntity>? = null,
    var localResourceHash: MutableList<LocalResourceHashModel>? = null,
    var isExecutionLocalResourceCopy: Boolean = false,
    var useOnBackPressed: Boolean = true
) {
    /**
     * Builds the result only from engineOptions and ignores this receiver's fields. Lists and
     * other objects are passed by reference, not duplicated, so adding a font to one instance's
     * webViewFontList also changes the other's.
     */
    fun copy(tag: String, engineOptions: WebViewEngineOptions): WebViewEngineOptions {
        return WebViewEngineOptions(
            tag = tag,
            serverData = engineOptions.serverData,
            realServerUrl = engineOptions.realServerUrl,
            coreService = engineOptions.coreService,
            useOfflineMode = engineOptions.useOfflineMode,
            okHttpClientBuilder = engineOptions.okHttpClientBuilder,
            serverConfig = engineOptions.serverConfig,
            storagePath = engineOptions.storagePath,
            isWebsquare = engineOptions.isWebsquare,
            useLocalWebsquareEngine = engineOptions.useLocalWebsquareEngine,
            websquareSpVersion = engineOptions.websquareSpVersion,
            hybridJsFileList = engineOptions.hybridJsFileList,
            useAllRemote = engineOptions.useAllRemote,
            matrixJsInternalPath = engineOptions.matrixJsInternalPath,
            cyriviaServlet = engineOptions.cyriviaServlet,
            webViewId = engineOptions.webViewId,
            webViewFontList = engineOptions.webViewFontList,
            exceptionServiceFilterList = engineOptions.exceptionServiceFilterList,
            assetFileList = engineOptions.assetFileList,
            localResourceHash = engineOptions.localResourceHash,
            isExecutionLocalResourceCopy = engineOptions.isExecutionLocalResourceCopy,
            useOnBackPressed = engineOptions.useOnBackPressed
        )
    }

    /**
     * With appId "a1" this yields "wmatrixresource/a1/resource". When serverData is null, Kotlin
     * interpolation yields "wmatrixresource/null/resource".
     */
    fun getLocalResourcePath(): String {
        return "wmatrixresource/${serverData?.appId}/resource"
    }

    /**
     * A custom getter with no backing field, so the path is rebuilt from the current serverData on
     * every read.
     */
    val localWebViewFontPath: String get() {
        return "wmatrixresource/${serverData?.appId}/font"
    }

    val localWebsquareEnginePath: String get() {
        return "wmatrixresource/${serverData?.appId}/engine"
    }

    /**
     * The network check runs only when useOfflineMode is true. Because it runs on each read, two
     * reads can disagree.
     */
    val isOffline: Boolean get() {
        return useOfflineMode && !CommonUtils.isNetworkAvailable()
    }
}
