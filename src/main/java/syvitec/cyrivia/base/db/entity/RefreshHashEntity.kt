/*
 * Mutable record of a file's hash for an app and server, keyed by a nullable idx.
 */
package syvitec.cyrivia.base.db.entity

class RefreshHashEntity (
    var idx:Long?,
    var filePath: String,
    var hash: String,
    var appId: String,
    var serverUrl: String
) {
    /**
     * Builds the entity with idx set to null.
     */
    constructor(filePath: String, hash: String, appId: String, serverUrl: String) :
            this(null, filePath, hash, appId, serverUrl)

    /**
     * idx is left out of the printed text.
     */
    override fun toString(): String {
        return "RefreshHashEntity filePath = $filePath, hash = $hash, appId = $appId, serverUrl = $serverUrl"
    }
}
