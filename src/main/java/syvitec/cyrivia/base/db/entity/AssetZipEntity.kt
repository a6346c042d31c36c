/*
 * Mutable holder for an asset zip's path, hash, server context path and app id.
 */
package syvitec.cyrivia.base.db.entity

class AssetZipEntity (
    // asset zip path
    var filePath: String,
    var fileHash: String,
    var serverContextPath: String,
    var appId:String
) {
    /**
     * Prints every field in declaration order.
     */
    override fun toString(): String {
        return "AssetZipEntity filePath = $filePath, fileHash = $fileHash, serverContextPath = $serverContextPath, appId = $appId"
    }
}
