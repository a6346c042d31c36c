/*
 * Declares the two download calls, whose whole relative URL comes from fullPath; with encoded =
 * true Retrofit inserts the path and query values without escaping them, so slashes stay path
 * separators.
 */
package app.contents.retrofit

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

internal interface ContentsRetrofitService {
    
    /** GET 방식 전송 */
    @GET("{fullPath}")
    suspend fun fileDownloadGet(
        @Path("fullPath", encoded = true) fullPath: String,
        @QueryMap(encoded = true) parameters: Map<String, String>
    ): Response<ResponseBody>
    
    /** POST 방식 전송 */
    @POST("{fullPath}")
    suspend fun fileDownloadPost(
        @Path("fullPath", encoded = true) fullPath: String, @Body body: String
    ): Response<ResponseBody>
}
