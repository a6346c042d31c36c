/*
 * Declares suspending Retrofit endpoints, each returning the whole Response, so callers check
 * status and body themselves. Every POST puts a servlet name into the path and sends a typed body.
 * GET calls fetch either a path under the base URL or a full URL.
 */
package syvitec.cyrivia.base.retrofit.service

import syvitec.cyrivia.base.retrofit.request.CheckLicenseBody
import syvitec.cyrivia.base.retrofit.request.MatrixConfigBody
import syvitec.cyrivia.base.retrofit.request.RefreshUpdateBody
import syvitec.cyrivia.base.retrofit.request.RefreshZipStreamBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface CoreService {

    /**
     * The servlet path is marked encoded = true, so a value like a/b keeps its slash rather than
     * becoming a%2Fb.
     */
    @POST("{servlet}")
    suspend fun refreshUpdate(
        @Path(value = "servlet", encoded = true) servlet: String,
        @Body body: RefreshUpdateBody
    ): Response<String>

    @POST("{servlet}")
    suspend fun checkLicense(
        @Path(value = "servlet", encoded = true) servlet: String,
        @Body body: CheckLicenseBody
    ): Response<String>

    /**
     * Returns ResponseBody rather than String, so the zip stream can be read as bytes.
     */
    @POST("{servlet}")
    suspend fun refreshZipStream(
        @Path(value = "servlet", encoded = true) servlet: String,
        @Body body: RefreshZipStreamBody
    ): Response<ResponseBody>

    @POST("{servlet}")
    suspend fun getCyriViaConfig(
        @Path(value = "servlet", encoded = true) servlet: String,
        @Body body: MatrixConfigBody
    ): Response<String>

    @GET("{path}")
    suspend fun fileDownload(
        @Path(value = "path", encoded = true) path: String
    ): Response<ResponseBody>

    @GET
    suspend fun getDownloadAndUnzip(
        @Url url: String
    ): Response<ResponseBody>

    /**
     * The full URL replaces the base URL, and the header and query maps are added to that request.
     */
    @GET
    suspend fun getResponseFromServer(
        @Url url: String,
        @HeaderMap headerMap: Map<String, String?>?,
        @QueryMap parameters: Map<String, String?>?
    ): Response<ResponseBody>

    /**
     * Like fileDownload, but it also sends the headers from headerMap.
     */
    @GET("{path}")
    suspend fun getCustomUpdate(
        @Path(value = "path", encoded = true) path: String,
        @HeaderMap headerMap: Map<String, String?>?
    ): Response<ResponseBody>

    @GET
    suspend fun getEngineDownload(
        @Url url: String
    ): Response<ResponseBody>
}
