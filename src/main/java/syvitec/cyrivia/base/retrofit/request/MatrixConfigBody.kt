/*
 * Request body for the config call; Gson writes the keys method and appID.
 */
package syvitec.cyrivia.base.retrofit.request

import com.google.gson.annotations.SerializedName

data class MatrixConfigBody(
	@SerializedName("method")
	val method : String,
	@SerializedName("appID")
	val appID : String
)
