package app.bridge

/**
 * The URL patterns that WhitelistManager applies to one kind of access (navigation, intent, request).
 */
class UrlWhitelist {
    private val patterns = ArrayList<String>()

    fun add(origin: String, subdomains: Boolean) {
        patterns.add(origin)
    }
}
