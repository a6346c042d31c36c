/*
 * Mutable holder for a local resource's file path, hash, server context path, app id and server
 * URL.
 */
package syvitec.cyrivia.base.db.entity

class LocalResourceEntity (
    var filePath: String,
    var hash:String,
    // web url context path
    var serverContextPath: String,
    var appId:String,
    var serverUrl : String
) {
    /**
     * Prints the hash under the label fileHash.
     */
    override fun toString(): String {
        return "LocalResourceEntity filePath = $filePath, fileHash = $hash, serverContextPath = $serverContextPath, appId = $appId, serverUrl = $serverUrl"
    }
}
