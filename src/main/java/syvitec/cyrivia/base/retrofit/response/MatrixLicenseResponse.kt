/*
 * Holds a JSON license reply that Gson fills by the SerializedName keys; errorMessage may be null.
 */
package syvitec.cyrivia.base.retrofit.response

import com.google.gson.annotations.SerializedName

data class MatrixLicenseResponse (
    @SerializedName("type") val type: String,
    @SerializedName("errorMessage") val errorMessage: String?,
    @SerializedName("responseCode") val responseCode: Int
) {

}
