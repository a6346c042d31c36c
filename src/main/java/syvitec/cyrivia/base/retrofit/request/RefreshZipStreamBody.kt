/*
 * Request body for refreshZipStream; the zipHash property is sent under the lowercase key ziphash.
 */
package syvitec.cyrivia.base.retrofit.request

import com.google.gson.annotations.SerializedName

data class RefreshZipStreamBody(
	@SerializedName("method")
	val method : String,
	@SerializedName("appID")
	val appID : String,
	@SerializedName("ziphash")
	val zipHash : String
)
