/*
 * Ends a start-up update: on success it notifies the matrix callback and logs the time elapsed
 * since startTime; a failure with an error throws, naming the tag and update state.
 */
package syvitec.cyrivia

import syvitec.cyrivia.utils.WLog

internal class MatrixStartCallback(
    private val matrix: CyriVia,
    private val startTime: Long
): (String, Boolean, InAppUpdateUseCase.InAppUpdateState, Throwable?) -> Unit {
    override fun invoke(tag: String, success: Boolean, iauState: InAppUpdateUseCase.InAppUpdateState, error: Throwable?) {
        WLog.system("[start] $tag update complete.")

        if (success) {
            matrix.callback.onMatrixStarted(tag)
            WLog.system("[start] $tag cyrivia started time: ${System.currentTimeMillis() - startTime} ms.")
        } else if (!success && error != null) {
            throw Exception("failed to cyrivia start. (tag=$tag, state=${iauState.name})", error)
        }
    }
}
