package constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * This completes the future with Result.success() rather than querying it; false means it was already
 * complete.
 */
fun SettableFuture<ListenableWorker.Result>.isSucceeded(): Boolean {
    return checkSucceeded(this)
}

/**
 * This completes the future with Result.failure(); the return value follows the same rule.
 */
fun SettableFuture<ListenableWorker.Result>.isFailed(): Boolean {
    return checkFailed(this)
}

private fun checkSucceeded(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.success())
}

private fun checkFailed(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.failure())
}
