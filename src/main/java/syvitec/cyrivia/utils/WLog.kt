/*
 * Wraps android.util.Log. Each call uses the caller's file name and line number, read from the
 * current stack trace, as the logcat tag. It prefixes the message with the thread name, plus an
 * optional custom tag and prefix, and forwards it at the matching priority. The overloads differ
 * only in which of tag, prefix and throwable they take.
 */
package syvitec.cyrivia.utils

import android.util.Log
import syvitec.cyrivia.config.CyriViaConfig

/**
 * Every method except system logs only while CyriViaConfig.loggable is true.
 */
object WLog {
    const val PLUGIN_TAG = "CyriViaPlugin"
    const val CYRIVIA_TAG = "CyriVia"
    const val CYRIVIA_WEB_TAG = "CyriViaWebView"

    // Stack index 5 is the caller of the public logging method.
    private fun getFileName(): String {
        // The frame depth is fixed, so each public method has to reach this through getTag
        // directly; an extra wrapper call in between would report the wrong location. A frame
        // without file information gives an empty name.
        val fileName = Thread.currentThread().stackTrace[5].fileName
        return fileName ?: ""
    }

    private fun getLineNumber(): Int {
        return Thread.currentThread().stackTrace[5].lineNumber
    }

    private fun getTag(): String {
        // The Android tag looks like "MainActivity.kt:42", so a custom tag goes into the message
        // body, never into logcat's tag field.
        return "${getFileName()}:${getLineNumber()}"
    }

    private fun getThreadName(): String {
        return Thread.currentThread().name
    }

    private fun getLoggable(): Boolean {
        return CyriViaConfig.loggable
    }

    private fun message(message: String): String {
        return "[${getThreadName()}] $message"
    }

    private fun message(customTag: String, message: String): String {
        // Produces text such as "[Net][main] sent".
        return "[${customTag}][${getThreadName()}] $message"
    }

    @JvmStatic
    fun d(value: String) {
        if (getLoggable()) Log.d(getTag(), message(value))
    }

    @JvmStatic
    fun e(message: String?) {
        // A null message logs an empty body rather than "null".
        if (getLoggable()) Log.e(getTag(), message(message ?: ""))
    }

    @JvmStatic
    fun i(value: String) {
        if (getLoggable()) Log.i(getTag(), message(value))
    }

    @JvmStatic
    fun v(value: String) {
        if (getLoggable()) Log.v(getTag(), message(value))
    }

    @JvmStatic
    fun w(value: String) {
        if (getLoggable()) Log.w(getTag(), message(value))
    }

    @JvmStatic
    fun d(tag: String, value: String) {
        if (getLoggable()) Log.d(getTag(), message(tag, value))
    }

    @JvmStatic
    fun e(t: Throwable) {
        // When the throwable has no message, the body is empty, but the throwable is still passed
        // on so that its stack trace is logged.
        if (getLoggable()) Log.e(getTag(), message(t.message ?: ""), t)
    }

    @JvmStatic
    fun i(tag: String, value: String) {
        if (getLoggable()) Log.i(getTag(), message(tag, value))
    }

    @JvmStatic
    fun v(tag: String, value: String) {
        if (getLoggable()) Log.v(getTag(), message(tag, value))
    }

    @JvmStatic
    fun w(tag: String, value: String) {
        if (getLoggable()) Log.w(getTag(), message(tag, value))
    }

    @JvmStatic
    fun d(tag: String, prefix: String, value: String) {
        // d("Net", "Req", "sent") logs "[Net][main] [Req] sent".
        if (getLoggable()) Log.d(getTag(), message(tag, "[$prefix] " + value))
    }

    @JvmStatic
    fun e(message: String?, t: Throwable) {
        if (getLoggable()) Log.e(getTag(), message(message ?: ""), t)
    }

    @JvmStatic
    fun i(tag: String, prefix: String, value: String) {
        if (getLoggable()) Log.i(getTag(), message(tag, "[$prefix] " + value))
    }

    @JvmStatic
    fun v(tag: String, prefix: String, value: String) {
        if (getLoggable()) Log.v(getTag(), message(tag, "[$prefix] " + value))
    }

    @JvmStatic
    fun w(tag: String, prefix: String, value: String) {
        if (getLoggable()) Log.w(getTag(), message(tag, "[$prefix] " + value))
    }

    @JvmStatic
    fun e(tag: String, value: String) {
        if (getLoggable()) Log.e(getTag(), message(tag, value))
    }

    @JvmStatic
    fun e(tag: String, prefix: String, value: String) {
        if (getLoggable()) Log.e(getTag(), message(tag, "[$prefix] " + value))
    }

    @JvmStatic
    fun e(tag: String, value: String, t: Throwable) {
        if (getLoggable()) Log.e(getTag(), message(tag, value), t)
    }

    @JvmStatic
    fun e(tag: String, prefix: String, value: String, t: Throwable) {
        if (getLoggable()) Log.e(getTag(), message(tag, "[$prefix] " + value), t)
    }

    @JvmStatic
    fun system(value: String) {
        // Uses warning priority, so these lines appear under logcat filters set to W or above.
        Log.w(getTag(), message(value))
    }
}
