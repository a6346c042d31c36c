/*
 * Reacts to a WorkManager LiveData snapshot. When any work failed, or all of it succeeded, it
 * detaches the activity's observers and runs the matching callback; otherwise it does nothing.
 */
package app.update

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Job

open class InAppUpdateWorkObserver(private val iauActivity: FragmentActivity) {
  val workManagerInstance: WorkManager = WorkManager.getInstance(iauActivity.applicationContext)

  /**
   * Checks the work result and calls the matching callback
   */
  fun observeWorkData(
    workerData: LiveData<List<WorkInfo>>,
    success: (() -> Job)?,
    failed: (() -> Job)?
  ) {
    val workInfoList = workerData.value
    when {
      // Failure is checked first, so a list that mixes failed and succeeded items goes to the
      // failed callback.
      workInfoList.hasFailed() -> {
        workerData.removeObservers(iauActivity)
        failed?.invoke()
      }

      workInfoList.allSucceeded() -> {
        workerData.removeObservers(iauActivity)
        success?.invoke()
      }
    }
  }

  private fun List<WorkInfo>?.hasFailed(): Boolean {
    // A null list throws here instead of returning false.
    return this?.any { it.state == WorkInfo.State.FAILED } ?: throw NullPointerException()
  }

  private fun List<WorkInfo>?.allSucceeded(): Boolean {
    // An empty list counts as all succeeded.
    return this?.filter { it.state == WorkInfo.State.SUCCEEDED }?.size == this?.size
  }

}
