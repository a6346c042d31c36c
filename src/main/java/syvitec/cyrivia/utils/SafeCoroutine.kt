/*
 * Launches a coroutine on the given context, Main by default, and passes any Throwable from the
 * block to a handler instead of letting it propagate to the scope. The second function only takes
 * the scope as an argument and delegates.
 */
package syvitec.cyrivia.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

inline fun CoroutineScope.launchSafety(
    coroutineContext: CoroutineContext = Dispatchers.Main,
    crossinline block: suspend CoroutineScope.() -> Unit,
    crossinline handleException: (Throwable) -> Unit
): Job {
    return this.launch(coroutineContext) {
        // The catch also receives the CancellationException raised when the job is cancelled at a
        // suspension point.
        try {
            block()
        } catch (throwable: Throwable) {
            handleException(throwable)
        }
    }
}

/**
 * The same launch with the scope given first, as CyriVia calls it.
 */
@JvmName("launchSafetyIn")
inline fun launchSafety(
    scope: CoroutineScope,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    crossinline block: suspend CoroutineScope.() -> Unit,
    crossinline exceptionHandler: (Throwable) -> Unit
): Job = scope.launchSafety(coroutineContext, block, exceptionHandler)
