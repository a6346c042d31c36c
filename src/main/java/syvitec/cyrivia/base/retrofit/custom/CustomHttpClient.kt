/*
 * Builds the OkHttpClient for CoreServiceModule: every request gets fixed cache, OS, device-type
 * and keep-alive headers, and timeouts are only set when no builder is supplied.
 */
package syvitec.cyrivia.base.retrofit.custom

import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.utils.CommonUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal class CustomHttpClient {

    fun getClient(userBuilder: OkHttpClient.Builder?) : OkHttpClient {
        // 커스텀 okhttp 클라이언트가 지정되지 않는 경우에만 연결 timeout 을 사용한다.
        val builder = userBuilder ?: OkHttpClient.Builder()
        // The interceptor goes onto the caller's own builder, and addHeader appends, so a header
        // already on the request is kept next to the added one.
        builder.addInterceptor {
            val original = it.request()
            val request = original.newBuilder()
                .addHeader("Cache-control", "no-cache")
                .addHeader("cyrivia-os", "Android")
                .addHeader("cyrivia-devicetype", CommonUtils.getDeviceType())
                .addHeader("Connection", "keep-alive")
                .build()
            it.proceed(request)
        }
        if(userBuilder == null) {
            builder.readTimeout(CyriViaConfig.defaultNetworkTimeout,TimeUnit.SECONDS)
            builder.connectTimeout(CyriViaConfig.defaultNetworkTimeout, TimeUnit.SECONDS)
        }
        return builder.build()
    }
}
