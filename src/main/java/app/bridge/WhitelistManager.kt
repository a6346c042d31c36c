/*
 * Holds three mutable lists of URL patterns, for navigation, intents and requests, and copies each
 * into its matching UrlWhitelist when applyAll is called.
 */
package app.bridge

object WhitelistManager {
    /**
     * JvmStatic exposes these as static getters to Java callers.
     */
    @JvmStatic
    val navigationUrls = arrayListOf(
            "http://*/*",
            "https://*/*", "cdvfile:*")
    @JvmStatic
    val intentUrls = arrayListOf(
            "http://*/*",
            "https://*/*",
            "file://*/*",
            "tel:*",
            "sms:*",
            "mailto:*",
            "geo:*",
            "market:*")
    @JvmStatic
    val requestUrls = arrayListOf(
            "http://*/*",
            "https://*/*")

    /**
     * These stay empty until applyAll runs.
     */
    @JvmStatic
    val navigationWhitelist = UrlWhitelist()
    @JvmStatic
    val intentWhitelist = UrlWhitelist()
    @JvmStatic
    val requestWhitelist = UrlWhitelist()

    private fun applyNavigationUrls() {
        val iter: Iterator<String> = navigationUrls.iterator()
        while (iter.hasNext()) {
            navigationWhitelist.add(iter.next(), false)
        }
    }

    private fun applyIntentUrls() {
        val iter: Iterator<String> = intentUrls.iterator()
        while (iter.hasNext()) {
            intentWhitelist.add(iter.next(), false)
        }
    }

    private fun applyRequestUrls() {
        val iter: Iterator<String> = requestUrls.iterator()
        while (iter.hasNext()) {
            requestWhitelist.add(iter.next(), false)
        }
    }

    /**
     * Only patterns in the lists at call time are added, and calling this again adds every pattern
     * a second time.
     */
    fun applyAll() {
        applyNavigationUrls()
        applyIntentUrls()
        applyRequestUrls()
    }
}
