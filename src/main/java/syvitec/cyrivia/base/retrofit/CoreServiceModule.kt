/*
 * Wraps a Retrofit CoreService and exposes one suspend call per server request, each passing its
 * arguments straight through and returning the raw Retrofit Response. The service, its OkHttp
 * client and Gson are built lazily on first use, so an invalid base URL (for example, one not
 * ending in "/") throws on the first call, not in the constructor.
 */
package syvitec.cyrivia.base.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import syvitec.cyrivia.base.retrofit.request.CheckLicenseBody
import syvitec.cyrivia.base.retrofit.request.MatrixConfigBody
import syvitec.cyrivia.base.retrofit.request.RefreshUpdateBody
import syvitec.cyrivia.base.retrofit.request.RefreshZipStreamBody
import syvitec.cyrivia.base.retrofit.custom.CustomHttpClient
import syvitec.cyrivia.base.retrofit.service.CoreService
import syvitec.cyrivia.config.WebViewEngineOptions

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class CoreServiceModule(url: String, val engineOptions: WebViewEngineOptions) {

    /**
     * Scalars is registered before Gson, and Retrofit tries converters in that order, so
     * Response<String> replies arrive as raw text while the body data classes are serialized by
     * Gson.
     */
    private val coreService: CoreService by lazy {
        Retrofit.Builder()
            .baseUrl(url)
            .client(CustomHttpClient().getClient(engineOptions.okHttpClientBuilder))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(CoreService::class.java)
    }

    /**
     * Only read inside the coreService initializer; with HTML escaping off, characters such as < >
     * & are written literally, not as unicode escapes.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .disableHtmlEscaping()
            .create()
    }

    /**
     * 다운로드
     */
    suspend fun fileDownload(path: String) : Response<ResponseBody> {
        return coreService.fileDownload(path)
    }

    suspend fun getEngineDownload(url: String): Response<ResponseBody> {
        return coreService.getEngineDownload(url)
    }

    suspend fun getCustomUpdate(path: String, headerMap: Map<String,String>) : Response<ResponseBody> {
        return coreService.getCustomUpdate(path, headerMap)
    }

    suspend fun getDownloadAndUnzip(url: String) : Response<ResponseBody> {
        return coreService.getDownloadAndUnzip(url)
    }

    /**
     * Params를 이용한 이용권 체크
     */
    suspend fun checkLicense(body: CheckLicenseBody) : Response<String> {
        // Every request body here is posted to the same cyriviaServlet path. The body's method
        // field tells the server which operation to run.
        return coreService.checkLicense(engineOptions.cyriviaServlet, body)
    }

    /**
     * Params를 이용한 앱 설정 정보
     */
    suspend fun getCyriViaConfig(body: MatrixConfigBody) : Response<String> {
        return coreService.getCyriViaConfig(engineOptions.cyriviaServlet, body)
    }

    /**
     * Params 이용한 앱 업데이트 정보
     */
    suspend fun refreshUpdate(body: RefreshUpdateBody) : Response<String> {
        return coreService.refreshUpdate(engineOptions.cyriviaServlet, body)
    }

    /**
     * 업데이트 체크 후 최신버전 받아오기
     */
    suspend fun refreshZipStream(body: RefreshZipStreamBody) : Response<ResponseBody> {
        // Returns ResponseBody, not String, so the reply stays a raw byte stream instead of being
        // decoded to text.
        return coreService.refreshZipStream(engineOptions.cyriviaServlet, body)
    }

    suspend fun getResponseFromServer(url: String, headerMap: Map<String, String>?, parameters: Map<String, String>?) : Response<ResponseBody> {
        return coreService.getResponseFromServer(url, headerMap, parameters)
    }

}
