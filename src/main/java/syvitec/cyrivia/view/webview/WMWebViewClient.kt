package syvitec.cyrivia.view.webview

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.base.db.entity.RefreshHashEntity
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixServerConfig
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.unmanaged.UserResourceRequestType
import syvitec.cyrivia.utils.CryptoHelper
import syvitec.cyrivia.utils.MimeTypeUtils
import syvitec.cyrivia.utils.UnzipUtils
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.addPostfix
import syvitec.cyrivia.utils.normalizeContentType
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response
import webclient.WebViewClientBase
import syvitec.cyrivia.view.webview.checkUserResourceIntegrity as checkUserResourceHash
import syvitec.cyrivia.view.webview.checkIfFileIntegrityTarget as checkRefreshFileHash

/**
 * CyriViaWebView의 요청을 가로채고 리소스를 처리하는 커스텀 WebViewClient입니다.
 *
 * 이 클래스는 websquare, hybridjs, servlet, restapi 등 다양한 URL에 대한 응답을 분기 처리하며,
 * 서버/로컬 리소스 요청 필터링 및 예외 상황 콜백 처리 등의 기능을 수행합니다.
 *
 * 별도의 I/O Dispatcher가 필요한 경우 생성자에서 파라미터로 설정할 수 있습니다.
 *
 * @property webViewID WebView에 대한 고유한 식별자
 * @property assetLoader 내부 자원 요청을 처리하는 로더
 * @property ioDispatcher 파일 및 입출력 처리용 코루틴 디스패처 (기본값: [Dispatchers.IO])
 * @property defaultDispatcher CPU 연산용 코루틴 디스패처 (기본값: [Dispatchers.Default])
 */
open class WMWebViewClient internal constructor(
    engine: SystemWebViewEngine,
    private val webViewID: String? = null,
    private val assetLoader: WebViewAssetLoader,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : WebViewClientBase(engine) {

    constructor(webView: WebView) : this(
        CyriViaData.cyriVia!!.matrixWebViewUseCase.findEngine(webView),
        CyriViaData.cyriVia!!.matrixWebViewUseCase.findWebViewId(webView),
        CyriViaData.cyriVia!!.matrixWebViewUseCase.findAssetLoader(webView)
    )

    private val callback: CyriViaCallback? = CyriViaData.cyriVia?.callback
    private val serverConfig: MatrixServerConfig? = engineOptions.serverConfig

    internal val refreshHashList: List<RefreshHashEntity>? =
        if (serverConfig?.matrixConfig?.refreshUpdatePolicy ?: false) {
            runBlocking<List<RefreshHashEntity>?> {
                try {
                    val dao = CyriViaData.cyriVia?.database?.refreshHashDao() ?: return@runBlocking null
                    dao.getAllAsc(getMatrixServerConfig()?.appId ?: throw RuntimeException("refreshUpdateModel is empty."))
                } catch(e: Exception) {
                    WLog.system("refreshUpdatePolicy is true. but refreshUpdateModel is empty.")
                    arrayListOf()
                }
            }
        } else {
            arrayListOf()
        }

    init {
        if(engineOptions.tag.isEmpty()) {
            WLog.system("Invalid WebViewClient. please check makeWebView.")
        }
    }

    private var localResourceHeaders: Map<String, String>? = null


    fun getCallback(): CyriViaCallback? = callback

    val engineOptions: WebViewEngineOptions
        get() = CyriViaData.engineOptionsList.find {
            it.webViewId == this.webViewID } ?: WebViewEngineOptions()

    fun getMatrixServerConfig(): MatrixServerConfig? = this.serverConfig

    /**
     * 로컬 리소스 응답에 사용할 헤더를 설정한다.
     *
     * @param localResourceHeader
     */
    fun setLocalResourceHeader(localResourceHeader: Map<String, String>) {
        this.localResourceHeaders = localResourceHeader
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val context = view?.context

        try {
            // 0. 폰트 요청 처리
            val fontStream = openFontStream(view, request)
            try {
                if (fontStream != null) {
                    return WebResourceResponse(null, "UTF-8", fontStream)
                }
                if (engineOptions.useAllRemote && request != null) {
                    return assetLoader.shouldInterceptRequest(request.url)
                }
                if (request == null) {
                    WLog.d("CyriViaWebView", "request is null!!")
                    return null
                }
                var path: String? = null
                try {
                    path = request.url?.path
                } catch (e: Exception) {
                    // path를 얻지 못하면 null로 처리한다.
                }
                return handleRequest(request, path, context)
            } catch(e : Exception) {
                errorCallback(
                    "-998",
                    "[shouldInterceptRequest] ${e.message} [path=${request?.url?.path}]",
                    e.stackTraceToString()
                )
                return WebResourceResponse(null, "UTF-8", fontStream)
            }
        } catch (e: Exception) {
            errorCallback(
                "-998",
                "[shouldInterceptRequest - fontStream] ${e.message}",
                e.stackTraceToString()
            )
        }

        return null
    }

    /**
     * 요청 분류에 따라 응답을 생성하는 메서드
     *
     * @param request 요청 객체
     * @param path 요청된 url path
     * @param context 컨텍스트 정보
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun handleRequest(request: WebResourceRequest, path: String?, context: Context?): WebResourceResponse? {
        if (path != null) {
            WLog.d("CyriViaWebView", "[n:${engineOptions.tag}]requestUrl: ${request.url}")
            val response = when (classifyRequest(request, request.url.host, path, context)) {
                RouteType.LOCAL_MEDIA -> doRequestLocalMedia(request, path, context)
                RouteType.OTHERS, RouteType.IAU_HTML -> assetLoader.shouldInterceptRequest(request.url)
                RouteType.CACHE -> doRequestCache(request, path, context)
                RouteType.SERVLET, RouteType.RESTAPI -> doRequestServletOrRestApi(request, path)
                RouteType.WEBSQUARE -> doRequestWebsquare(request, path)
                RouteType.USER_RESOURCE -> doRequestUserResource(request, path)
                RouteType.HYBRID_JS -> doRequestHybridJs(request, path, context)
                RouteType.COMMON -> doRequestCommon(request, path)
            }
            if (response != null) {
                return response
            }
        }
        return assetLoader.shouldInterceptRequest(request.url!!)
    }

    /**
     * 웹뷰 요청 분류를 수행하는 메서드
     *
     * @param path 요청된 url path
     * @return 요청 분류 결과 [RouteType]
     */
    private fun classifyRequest(request: WebResourceRequest, host: String?, path: String?, context: Context?): RouteType {
        return when {
            hasLocalMediaQuery(request)!! -> RouteType.LOCAL_MEDIA      // 로컬 루프백 서버를 이용하지 않고, WebResourceResponse개체를 이용해서 로컬 파일 읽는 루트
            isCacheDirPath(path, context) -> RouteType.CACHE            // 일반적 cache 디렉터리에 접근하는 케이스
            isExternalHost(host) -> RouteType.OTHERS                    // 외부 주소 요청하는경우
            isIauHtmlPath(path) -> RouteType.IAU_HTML                   // IAU Html 요청
            isServletPath(path) -> RouteType.SERVLET                     // 서블릿 API 호출
            isRestApiPath(path) -> RouteType.RESTAPI                     // Rest API 호출
            isUserResourcePath(path) -> RouteType.USER_RESOURCE         // 로컬 리소스 요청
            isWebsquarePath(path) -> RouteType.WEBSQUARE                 // WebSquare 엔진 요청
            isHybridJsPath(path) -> RouteType.HYBRID_JS                  // HybridJS 요청
            else -> RouteType.COMMON
        }
    }

    /**
     * WebResourceResponse를 생성하는 메서드
     *
     * 로컬 리소스 헤더가 설정되어 있으면 200 OK 응답에 해당 헤더를 함께 담는다.
     *
     * @param mimeType WebResourceResponse에 사용될 MIME 타입
     * @param contentEncoding WebResourceResponse에 사용될 컨텐츠 인코딩 정보
     * @param inputStream WebResourceResponse에 사용될 입력 스트림
     * @return 컨텐츠 정보를 포함한 [WebResourceResponse]
     */
    private fun buildResponse(mimeType: String?, contentEncoding: String?, inputStream: InputStream?): WebResourceResponse {
        val headers = this.localResourceHeaders
        val type = mimeType?.normalizeContentType()

        return if(headers == null) {
            WebResourceResponse(
                type, contentEncoding, inputStream
            )
        } else {
            WebResourceResponse(
                type, contentEncoding, 200, "OK", headers, inputStream
            )
        }
    }

    enum class RouteType {
        SERVLET,
        WEBSQUARE,
        HYBRID_JS,
        COMMON,
        IAU_HTML,
        OTHERS,
        RESTAPI,
        CACHE,
        LOCAL_MEDIA,
        USER_RESOURCE
    }

    private fun hasLocalMediaQuery(request: WebResourceRequest?): Boolean? {
        return request?.url?.let { url ->
            url.queryParameterNames?.isNotEmpty()?.let {
                if (it) {
                    url.queryParameterNames.any {
                        it == "localMedia"
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * 사용자 리소스 파일의 무결성을 검증한다.
     *
     * @param destFile 무결성 검증 대상 파일
     * @return 검증 후 파일이 남아 있으면 true
     */
    private suspend fun checkUserResourceIntegrity(destFile: File): Boolean {
        return withContext(defaultDispatcher) {
            checkUserResourceHash(destFile)
            destFile.exists()
        }
    }

    /**
     * Websquare 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestWebsquare(
        request: WebResourceRequest, path: String
    ): WebResourceResponse? {
        return if (engineOptions.useLocalWebsquareEngine) { // local WebsquareEngine
            val targetFile = resolveStorageFile(path)
            if (targetFile.exists()) {
                runBlocking {
                    responseFromFile(
                        request.url.toString(), request, targetFile, "", ""
                    )
                }
            } else {
                WebResourceResponse(null, null, null)
            }
        } else {
            assetLoader.shouldInterceptRequest(request.url!!)
        }
    }

    /**
     * Hybrid JS 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @param context                  컨텍스트 정보
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestHybridJs(
        request: WebResourceRequest, path: String, context: Context?
    ): WebResourceResponse {
        val targetFile = resolveStorageFile(path)

        return runBlocking {
            if (CyriViaConfig.useLocalFileIntegrityCheck) {
                checkAssetFileIntegrity(context, targetFile)
            }
            responseFromFile(request.url.toString(), request, targetFile, "", "")
        }
    }

    /**
     * 일반적 자원 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestCommon(
        request: WebResourceRequest, path: String
    ): WebResourceResponse? {
        val url = request.url.toString()
        return if (!url.startsWith("http") && !url.startsWith("https")) {
            if (serverConfig?.matrixConfig?.refreshUpdatePolicy ?: false) {
                runBlocking {
                    responseRefreshUpdatePolicy(request, path)
                }
            } else {
                runBlocking {
                    responseFromServer(path, request.requestHeaders, request)
                }
            }
        } else {
            if (serverConfig?.matrixConfig?.refreshUpdatePolicy ?: false) {
                runBlocking {
                    responseRefreshUpdatePolicy(request, path)
                }
            } else {
                assetLoader.shouldInterceptRequest(request.url!!)
            }
        }
    }

    /**
     * Servlet 또는 REST API 요청을 처리하는 메서드
     *
     * @param request 요청 객체
     * @param path 요청된 url path
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestServletOrRestApi(
        request: WebResourceRequest, path: String
    ): WebResourceResponse? {
        val url = request.url.toString()
        return if (url.startsWith("http") || url.startsWith("https")) {
            assetLoader.shouldInterceptRequest(request.url!!)
        } else {
            runBlocking {
                responseFromServer(path, request.requestHeaders, request)
            }
        }
    }

    /**
     * 사용자 로컬 리소스 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestUserResource(
        request: WebResourceRequest, path: String
    ): WebResourceResponse? {
        return runBlocking {
            findUserResourceFile(path)?.let { userResourceFile ->
                if (getUserResourceRequestType(userResourceFile) != UserResourceRequestType.LOCAL.ordinal) {
                    assetLoader.shouldInterceptRequest(request.url!!)
                } else if (checkUserResourceIntegrity(userResourceFile)) {
                    responseFromFile(request.url.toString(), request, userResourceFile, "", "")
                } else {
                    // 파일무결성이 깨졌다면 빈response를 던진다.
                    WebResourceResponse(null, null, null)
                }
            }
            // 사용자 리소스 파일이 없거나 응답이 없는 경우
                ?: assetLoader.shouldInterceptRequest(request.url!!)
        }
    }

    /**
     * 로컬 미디어 파일 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @param context                  컨텍스트 정보
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestLocalMedia(
        request: WebResourceRequest, path: String, context: Context?
    ): WebResourceResponse {
        var path = path
        val destFile: File
        if (request.url.getQueryParameter("localMedia") == "internal") {
            if (!path.startsWith(
                    context?.cacheDir?.absolutePath.toString(), ignoreCase = true
                )
            ) {
                path = context?.cacheDir?.absolutePath?.removeSuffix("cache") + path.removePrefix("/")
            }
        } else {
            if (!path.startsWith(
                    context?.externalCacheDir?.absolutePath.toString(), ignoreCase = true
                )
            ) {
                path = context?.externalCacheDir?.absolutePath?.removeSuffix("cache") + path.removePrefix("/")
            }
        }

        destFile = File(path)
        WLog.d("CyriViaWebView", "Local Media destFile = ${destFile.absolutePath}")
        val baseDir = if (request.url.getQueryParameter("localMedia") == "internal") {
            context?.cacheDir
        } else {
            context?.externalCacheDir
        }
        return if (destFile.exists() && isInsideDir(destFile, baseDir)) {
            runBlocking {
                responseFromFile(request.url.toString(), request, destFile, "", "")
            }
        } else {
            WebResourceResponse(null, null, null)
        }
    }

    /**
     * cache 디렉터리 파일 요청을 처리하는 메서드
     *
     * @param request                  요청 객체
     * @param path                     요청된 url path
     * @param context                  컨텍스트 정보
     * @return 요청에 따른 [WebResourceResponse]
     */
    private fun doRequestCache(
        request: WebResourceRequest, path: String, context: Context?
    ): WebResourceResponse {
        var path = path
        val destFile: File
        if (!path.startsWith(context?.externalCacheDir?.absolutePath.toString(), ignoreCase = true)) {
            path = context?.externalCacheDir?.absolutePath?.removeSuffix("cache") + path.removePrefix("/")
        }
        destFile = File(path)
        WLog.d("CyriViaWebView", "cache destFile = ${destFile.absolutePath}")
        return if (destFile.exists() && isInsideDir(destFile, context?.externalCacheDir)) {
            runBlocking {
                responseFromFile(request.url.toString(), request, destFile, "", "")
            }
        } else {
            WebResourceResponse(null, null, null)
        }
    }

    private fun isInsideDir(file: File, dir: File?): Boolean {
        if (dir == null) return false
        return try {
            val basePath = dir.canonicalPath
            val filePath = file.canonicalPath
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 요청된 파일 경로가 hybridjs에 해당하는지 검사하는 메서드
     *
     * @param path 요청된 파일 경로
     * @return hybridjs 요청 파일이면 true, 아니면 false
     */
    private fun isHybridJsPath(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        val target = (if (engineOptions.isOffline) {
            path.removePrefix("file://").removePrefix(engineOptions.storagePath)
        } else {
            path.removePrefix("/")
        }).removePrefix(engineOptions.serverData?.context.orEmpty()).removePrefix("/")
        for (hybridJsFileName in engineOptions.hybridJsFileList) {
            if (target.contains(
                    (engineOptions.matrixJsInternalPath + hybridJsFileName.removePrefix("/")).removePrefix("/"),
                    false
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * 요청된 파일 경로가 iauhtml에 해당하는지 검사하는 메서드
     *
     * @param path 요청된 파일 경로
     * @return iauhtml 요청 파일이면 true, 아니면 false
     */
    private fun isIauHtmlPath(path: String?): Boolean {
        return "" == path?.removePrefix(engineOptions.storagePath)?.removePrefix("/")
    }

    /**
     * 호스트 정보가 외부 서버인지를 확인하는 메서드
     *
     * @param host 요청된 host 정보(String)
     * @return 실제 서버 주소의 host와 다르면 true, 아니면 false
     */
    private fun isExternalHost(host : String?): Boolean {
        if(host == null) {
            return false
        } else if (host.isEmpty()) {
            return false
        }
        return Uri.parse(engineOptions.realServerUrl ?: "").host != host
    }

    /**
     * REST API 요청이 맞는지 확인하는 메서드
     *
     * "." 존재하는 값인 경우는 거짓을 반환, "." 가 존재하지 않는 마지막 요소면 참을 반환
     *
     * @param path url.path 내용
     * @return REST API 요청이면 true, 아니면 false
     */
    private fun isRestApiPath(path: String?): Boolean {
        val lastSegment = path?.split("/")?.let { it[it.lastIndex] }
        return !lastSegment!!.contains(".")
    }

    /**
     * 사용자 로컬 리소스 사용 확인 요청이 맞는지 확인하는 메서드
     *
     * @param path url.path 내용
     * @return 사용자 로컬 리소스 요청이면 true, 아니면 false
     */
    private fun isUserResourcePath(path: String?): Boolean {
        return if (!CyriViaData.userResourceList.isNullOrEmpty()) {
            CyriViaData.userResourceList?.any {
                it.appId == engineOptions.serverConfig?.appId &&
                        it.path.removePrefix(File.separator + it.appId) == path
            } ?: false
        } else false
    }

    /**
     * 요청된 파일 경로가 websquare path에 해당하는지 검사하는 메서드
     *
     * @param url 요청된 파일 경로
     * @return websquare path 요청이면 true, 아니면 false
     */
    private fun isWebsquarePath(url: String?): Boolean {
        if (!engineOptions.isWebsquare) {
            return false
        }

        var url = url
        if (url.isNullOrEmpty()) {
            return false
        }
        if (engineOptions.isOffline) {
            return url.removePrefix(engineOptions.storagePath)
                .contains("/" + "websquare".addPostfix("/"), false)
        }
        if (engineOptions.serverData?.context.isNullOrEmpty()) {
            url = url.removePrefix(engineOptions.serverData?.context ?: "")
        } else if (url.startsWith("/" + engineOptions.serverData?.context + "/")) {
            url = url.removePrefix("/").removePrefix(engineOptions.serverData?.context ?: "")
        }
        return url.contains("/" + "websquare".addPostfix("/"), false)
    }

    private fun findUserResourceFile(path: String?): File? {
        var destFile: File? = null
        try {
            destFile = CyriViaData.userResourceList?.single {
                it.path.removePrefix(File.separator + it.appId) == path
            }?.let { File(it.absolutePath) }
        } catch (e: Exception) {
            WLog.e("CyriViaWebView", e.toString(), e)
        }
        return destFile
    }

    private fun getUserResourceRequestType(destFile: File): Int {
        return try {
            CyriViaData.userResourceList?.filter {
                it.absolutePath == destFile.absolutePath
            }?.map {
                it.requestType
            }?.last() ?: -1
        } catch (e: Exception) {
            WLog.e("CyriViaWebView", e.toString(), e)
            -1      // 기본 값
        }
    }

    /**
     * 업데이트 정책 처리 코드
     */
    private suspend fun responseRefreshUpdatePolicy(
        request: WebResourceRequest?, path: String
    ): WebResourceResponse? {
        val file = resolveStorageFile(path)
        if (!file.exists()) return assetLoader.shouldInterceptRequest(request?.url!!)
        if (isRefreshTarget(file.absolutePath)) {
            checkIfFileIntegrityTarget(file)
            return responseFromFile(request?.url.toString(), request, file, "", "")
        }
        return assetLoader.shouldInterceptRequest(request?.url!!)
    }

    private suspend fun checkIfFileIntegrityTarget(destFile: File) {
        withContext(defaultDispatcher) {
            checkRefreshFileHash(destFile)
        }
    }

    private fun errorCallback(
        code: String, reason: String, reasonDetail: String = "unknown error.",
        reasonSolution: String = "check exception stacktrace."
    ) {
        callback?.onMatrixError(
            engineOptions.tag, MatrixError(
                code, reason, reasonDetail, reasonSolution, engineOptions.serverData
            )
        )
    }

    private suspend fun responseFromFileNotExists(
        url: String?,
        destFile: File,
        request: Any?
    ): WebResourceResponse {
        if (isRefreshTarget(destFile.absolutePath) && !engineOptions.isOffline) {
            return responseRefreshFile(destFile)
        }
        return assetLoader.shouldInterceptRequest((request as WebResourceRequest?)?.url!!) ?: WebResourceResponse(null, null, null)
    }

    private fun resolveMimeType(contentType: String?, destFile: File): String? {
        var mimeType = contentType
        if (mimeType.isNullOrEmpty()) {
            val extension = MimeTypeMap.getFileExtensionFromUrl(destFile.toString())
            mimeType = if (!extension.isNullOrEmpty()) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    ?: MimeTypeUtils.getMimeType(destFile)
            } else {
                ""
            }
        }
        return mimeType
    }

    private suspend fun checkAssetFileIntegrity(context: Context?, destFile: File) {
        withContext(ioDispatcher) {
            // 1.hash 체크
            val isSameHash = engineOptions.assetFileList?.filter {
                it.filePath == destFile.absolutePath
            }?.all { it.fileHash == CryptoHelper.HASH.sha1(destFile.readBytes()) }
            if (isSameHash!!) return@withContext
            // 파일 삭제
            WLog.d(
                "CyriViaWebView", "File Hash is Different. Target ${destFile.absolutePath} is deleted."
            )
            destFile.delete()

            // 파일 다시 생성
            if (UnzipUtils.extractSingleFileFromAssetZip(
                    context, engineOptions.storagePath,
                    destFile.absolutePath.removePrefix(engineOptions.storagePath).removePrefix("/")
                )
            ) WLog.d(
                "CyriViaWebView", "Extract Single File Success!! ${destFile.absolutePath}"
            )
            else WLog.d(
                "CyriViaWebView", "Extract Single File Fail... ${destFile.absolutePath}"
            )

        }
    }

    /**
     * 파일로부터 WebResourceResponse를 생성하는 메서드
     *
     * @param url 요청된 파일의 URL
     * @param contentType 콘텐츠 타입
     * @param destFile 요청된 파일의 [File] 객체
     * @return 파일 기반의 [WebResourceResponse]
     */
    private suspend fun responseFromFile(
        url: String?, request: Any?, destFile: File, contentType: String?, contentEncoding: String?
    ): WebResourceResponse {
        // 0-1. 요청된 uri에 대한 response가 대해 파일 존재유무에 따른 분기처리
        if (!destFile.exists()) {
            return responseFromFileNotExists(url, destFile, request)
        }
        val mimeType = resolveMimeType(contentType, destFile)

        // 0.cyrivia.js 요청시 special 파일 처리
        return if (url.orEmpty().contains("cyrivia.js")) {
            withContext(ioDispatcher) {
                try {
                    val webViewScript = async { loadMatrixCore() }.await() + buildWebViewScript()
                    val fileContent = async { destFile.readText() }
                    val version = CyriViaData.version
                    val script = "const cyriviaVersion = \"" + version + "\";" + webViewScript + fileContent.await()
                    buildResponse(
                        mimeType?.normalizeContentType(),
                        contentEncoding,
                        script.toByteArray(
                            StandardCharsets.UTF_8
                        ).inputStream()
                    )
                } catch (e: Exception) {
                    errorCallback(
                        "-995",
                        "cyrivia.core loading failed. please checking in asset directory exist cyrivia.core file.",
                        "cyrivia.core loading failed",
                        "check cyrivia.core file."
                    )
                    WebResourceResponse(
                        null, null, null
                    )
                }
            }
        } else {
            buildResponse(
                mimeType?.normalizeContentType(),
                contentEncoding,
                destFile.inputStream()
            )
        }
    }

    /**
     * 앱 asset에 포함된 cyrivia.core 내용을 읽는다.
     */
    private fun loadMatrixCore(): String {
        return javaClass.classLoader!!.getResourceAsStream("assets/cyrivia.core")
            .bufferedReader().use { it.readText() }
    }

    /**
     * url path를 storagePath 기준의 로컬 파일로 변환한다.
     *
     * 서버 context가 있으면 path 앞의 "/context"를 제거한다.
     *
     * @param path: 원본 url path
     * @return File 개체로 변환한 값은 타깃 Path 입니다
     */
    private fun resolveStorageFile(path: String): File {
        val context = engineOptions.serverData?.context.orEmpty()
        val normalizedPath =
            if (context.isEmpty()) path else path.removePrefix("/$context")

        return File(
            if (path.startsWith(engineOptions.storagePath, ignoreCase = true)) {
                normalizedPath
            } else {
                engineOptions.storagePath + normalizedPath
            }
        )
    }

    private fun isServletPath(path: String?): Boolean {
        for (servletFilter in engineOptions.exceptionServiceFilterList) {
            if (path?.contains(servletFilter.trim())!!) {
                return true
            }
        }
        return false
    }

    /**
     * 업데이트 파일 요청시 서버 응답 -> byteArray -> file 순으로 진행
     *
     * @param destFile 파일
     */
    private suspend fun responseRefreshFile(destFile: File): WebResourceResponse {
        return withContext(ioDispatcher) {
            val response = async(ioDispatcher) {
                requestToServer(destFile.absolutePath.removePrefix(engineOptions.storagePath), HashMap(), HashMap())
            }.await()
            val result = async(ioDispatcher) {
                (response.body() ?: response.errorBody())?.bytes() ?: ByteArray(0)
            }.await()
            if (response.isSuccessful) FileOutputStream(destFile).use {
                it.write(result)
            }
            val contentType = response.headers()["Content-Type"] ?: ""
            val contentEncoding = response.headers()["Content-Encoding"] ?: ""

            try {
                WebResourceResponse(
                    contentType.normalizeContentType(),
                    contentEncoding,
                    response.code(),
                    response.message(),
                    extractHeaders(response),
                    ByteArrayInputStream(result)
                )
            } catch (e: IllegalArgumentException) {
                WebResourceResponse(
                    contentType.normalizeContentType(),
                    contentEncoding,
                    ByteArrayInputStream(result)
                )
            }
        }
    }

    internal fun isRefreshTarget(url: String): Boolean {
        if (serverConfig?.matrixConfig?.refreshUpdatePolicy != true) {
            return false
        }
        val path = URI(url).path.removePrefix(engineOptions.storagePath)
            .removePrefix("/")
        val finalPath = "/$path"
        return refreshHashList?.let {
            if (finalPath.contains("?")) it.any { file -> finalPath.substring(0, finalPath.indexOf("?")) == file.filePath }
            else it.any { file -> finalPath == file.filePath }
        } ?: false
    }

    private suspend fun responseFromServer(
        url: String,
        requestHeader: Map<String, String>?,
        request: WebResourceRequest
    ): WebResourceResponse {
        return withContext(defaultDispatcher) {
            if (engineOptions.isOffline) {
                return@withContext WebResourceResponse(null, null, null)
            }

            val headers = HashMap<String, String>(requestHeader.orEmpty())
            val queryParameter = HashMap<String, String>()
            for (name in request.url.queryParameterNames) {
                val value = request.url.getQueryParameter(name)!!
                queryParameter[name] = value
            }

            val response = async(ioDispatcher) {
                requestToServer(url, headers, queryParameter)
            }.await()
            val body = response.body() ?: response.errorBody()
            val contentType = body?.contentType()?.toString() ?: ""
            val contentEncoding = response.headers()["Content-Encoding"] ?: ""

            try {
                WebResourceResponse(
                    contentType.normalizeContentType(),
                    contentEncoding,
                    response.code(),
                    response.message() ?: "",
                    extractHeaders(response),
                    body?.byteStream()
                )
            } catch (e: IllegalArgumentException) {
                WebResourceResponse(
                    contentType.normalizeContentType(),
                    contentEncoding,
                    body?.byteStream()
                )
            }
        }
    }

    /**
     * 실제 서버 주소로 요청을 전달한다.
     *
     * @param path 요청 path
     * @param headers 전달할 요청 헤더
     * @param queryParameter 전달할 쿼리 파라미터
     * @return 서버 응답
     */
    private fun requestToServer(
        path: String,
        headers: Map<String, String>,
        queryParameter: Map<String, String>
    ): Response<ResponseBody> {
        val urlBuilder = (engineOptions.realServerUrl.orEmpty().removeSuffix("/") + path).toHttpUrl().newBuilder()
        for ((name, value) in queryParameter) {
            urlBuilder.setQueryParameter(name, value)
        }
        val requestBuilder = Request.Builder().url(urlBuilder.build())
        for ((name, value) in headers) {
            requestBuilder.header(name, value)
        }
        val raw = OkHttpClient().newCall(requestBuilder.build()).execute()
        val body = raw.body ?: "".toResponseBody()
        return if (raw.isSuccessful) Response.success(body, raw) else Response.error(body, raw)
    }

    private fun buildWebViewScript(): String {
        val id = webViewID ?: return ""
        return "\nif(typeof \$h !== \"object\"){\n    \$h = {};\n};\n\$h.WebViewID = '" + id +
                "';\n\$h.WebViewTAG = '" + engineOptions.tag + "';\n"
    }

    private suspend fun extractHeaders(response: Response<ResponseBody>): HashMap<String, String> {
        return withContext(defaultDispatcher) {
            val headers = HashMap<String, String>()
            for (name in response.headers().names()) {
                headers[name] = response.headers()[name].orEmpty()
            }
            headers
        }
    }

    private fun openFontStream(view: WebView?, request: WebResourceRequest?): InputStream? {
        if (engineOptions.webViewFontList.isEmpty()) {
            return null
        }
        try {
            val path = URI(request?.url?.toString()!!).path
            var fontStream: InputStream? = null
            for (fontName in engineOptions.webViewFontList) {
                if (path.contains(fontName)) {
                    fontStream = view?.context?.assets?.open(engineOptions.localWebViewFontPath + "/" + fontName)
                }
            }
            return fontStream
        } catch (e: Exception) {
            // 폰트를 열 수 없으면 가로채지 않는다.
            return null
        }
    }

    /**
     * 요청 path가 cache 디렉터리 경로인지 확인하는 메서드
     *
     * @param path 타깃 path 경로
     * @param context app Context
     */
    private fun isCacheDirPath(path: String?, context:Context?): Boolean {
        val base = context?.externalCacheDir?.absolutePath?.removeSuffix("cache") +
                path?.removePrefix("/")
        if (base.startsWith(context?.cacheDir?.absolutePath!!)) {
            return true
        } else if (base.startsWith(context?.externalCacheDir?.absolutePath!!)) {
            return true
        }
        return false
    }

    companion object
}
