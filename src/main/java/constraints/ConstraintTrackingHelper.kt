package constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

import logging.WorkLogger

val TAG: String = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * This completes the future with Result.a() rather than querying it; false means it was already
 * complete.
 */
fun SettableFuture<ListenableWorker.Result>.isSucceeded(): Boolean {
    return checkSucceeded(this)
}

/**
 * This completes the future with Result.b(); the return value follows the same rule.
 */
fun SettableFuture<ListenableWorker.Result>.isFailed(): Boolean {
    return checkFailed(this)
}

private fun checkSucceeded(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.a())
}

private fun checkFailed(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.b())
}
