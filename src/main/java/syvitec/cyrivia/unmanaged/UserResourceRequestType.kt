/*
 * Selects whether a user resource request is local or remote.
 */
package syvitec.cyrivia.unmanaged

enum class UserResourceRequestType {
    LOCAL, REMOTE
}
