/*
 * Logs any throwable, with its possibly null message, through WLog.e.
 */
package syvitec.cyrivia

import syvitec.cyrivia.utils.WLog

object ErrorLogCallback: (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        WLog.e(throwable.message, throwable)
    }
}
