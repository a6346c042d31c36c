/*
 * Request body for refreshUpdate, with the same JSON keys as MatrixConfigBody: method and appID.
 */
package syvitec.cyrivia.base.retrofit.request

import com.google.gson.annotations.SerializedName

data class RefreshUpdateBody(
	@SerializedName("method")
	val method : String,
	@SerializedName("appID")
	val appID : String
)
