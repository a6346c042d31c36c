/*
 * Internal request body with method and appID plus the boolean refreshUpdate and securityPolicy
 * flags, each keyed by its property name.
 */
package syvitec.cyrivia.base.retrofit.request

import com.google.gson.annotations.SerializedName

internal data class ReqInAppUpdateInfo(
	@SerializedName("method")
	val method : String,
	@SerializedName("appID")
	val appID : String,
	@SerializedName("refreshUpdate")
	val refreshUpdate : Boolean,
	@SerializedName("securityPolicy")
	val securityPolicy : Boolean
)
