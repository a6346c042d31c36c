/*
 * Request body for the license check, serialized with the keys method and realAppID.
 */
package syvitec.cyrivia.base.retrofit.request

import com.google.gson.annotations.SerializedName

data class CheckLicenseBody(
	@SerializedName("method")
	val method : String,
	@SerializedName("realAppID")
	val realAppID : String
)
