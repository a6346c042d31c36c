/*
 * Builds one Retrofit service for the configured server and exposes its GET and POST downloads as
 * flows. Gson, the HTTP client and the service are each lazy, so none of them exists until a
 * download first runs.
 */
package app.contents.retrofit

import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.addPostfix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

internal class ContentsRetrofitModule(private val engineOptions: WebViewEngineOptions) {
    
    private val gson by lazy(GsonFactory)
    
    /**
     * A caller-supplied builder is used as it is; the default read and connect timeouts, in
     * seconds, apply only when none is given.
     */
    private val client by lazy {
        (engineOptions.okHttpClientBuilder ?: OkHttpClient.Builder().apply {
            readTimeout(CyriViaConfig.defaultNetworkTimeout.toLong(), TimeUnit.SECONDS)
            connectTimeout(CyriViaConfig.defaultNetworkTimeout.toLong(), TimeUnit.SECONDS)
        }).build()
    }
    
    private val contentsRetrofitService: ContentsRetrofitService by lazy {
        // realServerUrl must be set before the first download, or the !! throws; Retrofit rejects
        // a base URL whose path does not end in "/".
        Retrofit.Builder()
            .baseUrl(engineOptions.realServerUrl!!.addPostfix("/"))
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ContentsRetrofitService::class.java)
    }
    
    /** GET 방식 전송 */
    suspend fun fileDownloadGet(
        fullPath: String, parameters: Map<String, String>
    ): Flow<Response<ResponseBody>> = flow<Response<ResponseBody>> {
        // Each collection sends a fresh request and emits one response, with the call itself moved
        // to the IO dispatcher by flowOn.
        emit(contentsRetrofitService.fileDownloadGet(fullPath, parameters))
    }.flowOn(Dispatchers.IO)
    
    /** POST 방식 전송 */
    suspend fun fileDownloadPost(fullPath: String, body: String): Flow<Response<ResponseBody>> =
        flow<Response<ResponseBody>> {
            emit(contentsRetrofitService.fileDownloadPost(fullPath, body))
        }.flowOn(Dispatchers.IO)
}
