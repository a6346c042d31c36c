/*
 * Gson-mapped server reply carrying an error message and a numeric response code.
 */
package syvitec.cyrivia.base.retrofit.response

import com.google.gson.annotations.SerializedName

data class MatrixServerResponse(
    @SerializedName("errorMessage") val errorMessage: String,
    @SerializedName("responseCode") val responseCode: Int
) {
}
