/*
 * Prints the throwable's stack trace and completes the deferred with false, so whatever awaits it
 * receives false instead of an exception.
 */
package syvitec.cyrivia

import kotlinx.coroutines.CompletableDeferred

class ErrorResultHandler(private val continuation: CompletableDeferred<Boolean>): (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        continuation.complete(false)
    }
}
