package syvitec.cyrivia

import qc.v_2

class ErrorResultHandler(private val continuation: v_2<Boolean>): (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // The throwable is printed, not rethrown; false is handed to the continuation instead.
        throwable.printStackTrace()
        continuation.m0(false)
    }
}
