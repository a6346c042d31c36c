/*
 * Exception that carries a CallbackStatus, a PluginError or neither, plus an optional message. The
 * resolve methods pick a status model and a text by fixed priority, so callers get a usable result
 * whatever was supplied. The overrides only delegate to Exception.
 */
package app.plugin.error

import syvitec.cyrivia.view.core.CallbackStatus
import syvitec.cyrivia.view.core.CallbackStatusModel

import java.io.PrintStream
import java.io.PrintWriter

class PluginException(
    private val status: CallbackStatus? = null,
    private val pluginError: PluginError? = null,
    message: String? = null
) : Exception(message) {

    /**
     * The reason becomes the exception message, which resolveMessage prefers over the status text.
     */
    constructor(status: CallbackStatus?, reason: String?) : this(status, null, reason)

    constructor(code: PluginError?, message: String? = null) : this(null, code, message)

    /**
     * Status first, then the enum entry, then UNKNOWN; for example,
     * PluginException(PluginError.FILE_PICKER_CANCEL) resolves to the model with code 2021.
     */
    fun resolveStatusModel(): CallbackStatusModel {
        return status?.statusModel
            ?: pluginError?.getStatusModel()
            ?: CallbackStatus.UNKNOWN.statusModel
    }

    /**
     * An explicit message wins even when a status is set. An enum text comes back with any %s
     * unfilled, and with nothing set, toString() gives just the class name.
     */
    fun resolveMessage(): String {
        return message
            ?: status?.errorMsg
            ?: pluginError?.getErrorMsg()
            ?: toString()
    }

    override fun printStackTrace(stream: PrintStream?) {
        super.printStackTrace(stream)
    }

    override fun printStackTrace(writer: PrintWriter?) {
        super.printStackTrace(writer)
    }

    override val cause: Throwable?
        get() = super.cause

    override val message: String?
        get() = super.message

    override fun initCause(cause: Throwable?): Throwable = super.initCause(cause)

    override fun setStackTrace(stackTrace: Array<StackTraceElement>?) {
        super.setStackTrace(stackTrace)
    }
}
