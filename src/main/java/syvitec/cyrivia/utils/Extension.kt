/*
 * String helpers shape URLs, header values and query parameters; Context helpers copy text to the
 * clipboard, measure the usable screen and check connectivity and permissions; an Activity helper
 * starts another screen. Nothing here keeps state of its own, and system services are fetched
 * again on each call.
 */
package syvitec.cyrivia.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.ContextCompat
import syvitec.cyrivia.config.CyriViaConfig
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Appends postfix unless the string already ends with it: "api" becomes "api/", "api/" stays as it
 * is, and an empty receiver stays empty.
 */
fun String.addPostfix(postfix: CharSequence): String = when {
    this.isEmpty() -> this
    this.substring(this.length - postfix.length) != postfix -> this + postfix
    else -> this
}

fun String.addSlashForUrl(): String = when {
    this.endsWith("/") -> this
    else -> this.addPostfix("/")
}

/**
 * If no clipboard service is returned, nothing is copied and no error is raised.
 */
fun String.copyToClipboard(context: Context) {
    val clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java)

    val clipData = ClipData.newPlainText("clipboard", this)
    clipboardManager?.setPrimaryClip(clipData)
}

val Context.screenSize: Size
    get() {
        val manager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and later, navigation bar and cutout insets are subtracted even while they are
        // hidden. For example, 1080x2400 bounds with a 126 px bottom bar and an 80 px top cutout
        // give 1080x2194.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = manager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom

            val bounds = windowMetrics.bounds
            Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
        } else {
            // Older releases read the display metrics; if no display is returned, they stay 0x0.
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            manager.defaultDisplay?.getMetrics(metrics)
            val screenHeight = metrics.heightPixels
            val screenWidth = metrics.widthPixels
            Size(screenWidth, screenHeight)
        }
    }

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A missing active network, or missing capabilities for it, counts as offline.
    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        ?: return false

    return when {
        // VPN is checked before the physical transports, so a VPN over Wi-Fi follows
        // CyriViaConfig.useVpn instead of counting as Wi-Fi.
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> CyriViaConfig.useVpn
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
        else -> false
    }
}

fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * "text/html; charset=utf-8" becomes "text/html", and an empty string stays empty.
 */
fun String.normalizeContentType(): String = this.split(";").first()

/**
 * Form encoding is used, so "a b&c" becomes "a+b%26c".
 */
@Throws(UnsupportedEncodingException::class)
fun String.normalizePURLParam(): String = URLEncoder.encode(this, "UTF-8")

fun String.normalizeURL(matrixServerUrl: String): String = when {
    !this.startsWith(matrixServerUrl) -> matrixServerUrl + this
    else -> this
}

fun String.removeAllWhitespaces(): String = this.replace(Regex("\\s+"), "")

/**
 * Each run of whitespace, including newlines and tabs, becomes one space; the ends are not
 * trimmed.
 */
fun String.removeDuplicateWhitespaces(): String = this.replace(Regex("\\s+"), " ")

/**
 * configure edits the intent before launch, so extras set there reach the new screen. finishAfter
 * is true by default and closes the calling activity afterwards. The inner startActivity(intent)
 * call binds to the Activity member, not back to this extension.
 */
fun Activity.startActivity(
    cls: Class<*>,
    finishAfter: Boolean = true,
    configure: ((Intent) -> Unit)? = null
) {
    val intent = Intent(this, cls)
    configure?.invoke(intent)
    this.startActivity(intent)
    if (finishAfter) {
        this.finish()
    }
}
