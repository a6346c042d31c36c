/*
 * Holds where a user resource lives and how it is requested.
 */
package syvitec.cyrivia.unmanaged

data class UserResourceModel(
    var path: String,
    var requestType: UserResourceRequestType = UserResourceRequestType.LOCAL,
    var appId: String,
    var serverUrl: String,
)
