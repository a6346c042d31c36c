@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.start

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import qc.y2_2

/**
 * Runs this block in the current thread under the context of [completion],
 * then resumes [completion] with its result or failure unless the block suspends.
 * */
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // The block runs against actual, and actual receives the result, not completion directly.
    val actual = probeCoroutineCreated(completion)
    return runCatching {
        completion.context.let { context ->
            val state: Any? = updateThreadContext(context, null)
            // Thread context elements are installed only for the synchronous part. The finally
            // restores the caller's thread state even when the block throws.
            try {
                startCoroutineUninterceptedOrReturn(receiver, actual)
            } finally {
                restoreThreadContext(context, state)
            }
        }
    }.fold(
        {
            // COROUTINE_SUSPENDED means the block will resume actual itself later, so resuming
            // here as well would resume it twice.
            if (it !== COROUTINE_SUSPENDED) {
                @Suppress("UNCHECKED_CAST")
                actual.resume(it as T)
            }
        },
        { actual.resumeWithException(it) }
    )
}

/**
 * Runs [block] in the current thread as this coroutine's body.
 * Returns [COROUTINE_SUSPENDED] if it suspends or children are still running,
 * throws the failure if the coroutine completed exceptionally, else returns the result.
 * */
fun <T, R> ScopeCoroutine<T>.invokeUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    // A thrown failure is wrapped as CompletedExceptionally so it goes through makeCompletingOnce
    // like a normal result.
    var returnVal: Any? = run {
        runCatching { block.startCoroutineUninterceptedOrReturn(receiver, this) }.fold(
            { it },
            { CompletedExceptionally(it) }
        )
    }
    if (returnVal === COROUTINE_SUSPENDED)
        return COROUTINE_SUSPENDED
    // the block finished without suspending: complete this coroutine with its result
    val state = makeCompletingOnce(returnVal)
    when {
        // Children are still running, so this coroutine completes later and the caller must treat
        // it as suspended.
        state === COMPLETING_WAITING_CHILDREN -> returnVal = COROUTINE_SUSPENDED
        state is CompletedExceptionally -> {
            state.cause.let {
                // This is the coroutine's final cause, which can differ from the block's own
                // failure, for example when a child failed.
                throw it
            }
        }
        else -> returnVal = state.unboxState()
    }
    return returnVal
}

/**
 * Like [invokeUndispatched], but a [y2_2] raised for this coroutine is not rethrown:
 * the block's own failure is thrown instead, or its result is returned.
 * */
fun <T, R> ScopeCoroutine<T>.invokeUndispatchedCancellable(receiver: R, block: suspend R.() -> T): Any? {
    var returnVal: Any? = run {
        runCatching { block.startCoroutineUninterceptedOrReturn(receiver, this) }.fold(
            { it },
            { CompletedExceptionally(it) }
        )
    }
    if (returnVal === COROUTINE_SUSPENDED)
        return COROUTINE_SUSPENDED
    // the block finished without suspending: complete this coroutine with its result
    val state = makeCompletingOnce(returnVal)
    when {
        state === COMPLETING_WAITING_CHILDREN -> returnVal = COROUTINE_SUSPENDED
        state is CompletedExceptionally -> {
            state.cause.let {
                // Rethrown unless it is a y2_2 whose n is this very coroutine.
                if (it !is y2_2 || it.n !== this) throw it
            }
            // The block's own failure is thrown. Otherwise the raw block result is returned, not
            // the unboxed state.
            if (returnVal is CompletedExceptionally) {
                returnVal.cause.let {
                    throw it
                }
            }
        }
        else -> returnVal = state.unboxState()
    }
    return returnVal
}
