@file:OptIn(InternalCoroutinesApi::class)

package coroutine.start

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation with [e] as a failure, then rethrows [e].
 * */
private fun Continuation<*>.resumeWithFailure(e: Throwable): Nothing {
    resumeWith(Result.failure(e))
    // Rethrown after resuming, so both the continuation and the caller see the same failure.
    throw e
}

/**
 * Resumes this continuation with [Unit] through its dispatcher.
 * A failure while doing so is passed to [resumer] and rethrown.
 * */
fun Continuation<Unit>.startCoroutineSafe(resumer: Continuation<*>) {
    runCatching {
        intercepted()
            .resumeCancellableWith(Result.success(Unit))
    }.onFailure { resumer.resumeWithFailure(it) }
}

/**
 * Creates a coroutine from this block and starts it through its dispatcher.
 * A failure while doing so is passed to [completion] and rethrown.
 * */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    // Failures from creating, intercepting or dispatching the coroutine land here, so completion
    // always receives an outcome before the exception reaches the caller.
    runCatching {
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    }.onFailure { completion.resumeWithFailure(it) }
}
