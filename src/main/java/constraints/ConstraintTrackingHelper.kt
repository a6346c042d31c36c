package constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * This completes the future with Result.success() rather than querying it; false means it was already
 * complete.
 */
fun SettableFuture<ListenableWorker.Result>.setSucceeded(): Boolean {
    return setSuccessResult(this)
}

/**
 * This completes the future with Result.failure(); the return value follows the same rule.
 */
fun SettableFuture<ListenableWorker.Result>.setFailed(): Boolean {
    return setFailureResult(this)
}

private fun setSuccessResult(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.success())
}

private fun setFailureResult(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.failure())
}
