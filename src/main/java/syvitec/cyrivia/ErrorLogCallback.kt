package syvitec.cyrivia

import syvitec.cyrivia.utils.WLog

/**
 * Same as ErrorLogHandler: logs the throwable with its message and does not rethrow it.
 */
object ErrorLogCallback: (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        WLog.e(p1.message, p1)
    }
}
