/*
 * Data class describing a user resource by root path, relative path, hash, request type, app id
 * and server URL.
 */
package syvitec.cyrivia.base.db.entity

data class UserResourceEntity (
    var idx:Long?,
    var rootPath: String,
    var path:String,
    var hash: String,
    var requestType: Int,
    var appId:String,
    var serverUrl: String
) {
    /**
     * Sets idx to null.
     */
    constructor(rootPath: String, path: String, hash: String, requestType: Int, appId: String, serverUrl: String) :
            this(null, rootPath, path, hash, requestType, appId, serverUrl)

    /**
     * Joined once at construction with no separator added, so "/a/" and "b" give "/a/b"; later
     * edits to rootPath or path leave it unchanged.
     */
    var absolutePath = rootPath + path

    /**
     * idx and absolutePath are not printed.
     */
    override fun toString(): String {
        return "UserResource rootPath = $rootPath, path = $path, hash = $hash, requestType = $requestType, appId = $appId, serverUrl = $serverUrl"
    }
}
