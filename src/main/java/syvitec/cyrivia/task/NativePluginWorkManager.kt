/*
 * Fans one lifecycle event out to every configured native plugin worker through WorkManager and
 * reports the outcome to a callback. startWorker packs the event into shared input data, builds
 * one request per configured builder and enqueues them as a unique chain named after the event. It
 * then hands each LiveData update to the inherited observeWorkData together with success and
 * failure actions. With no configured workers it reports success at once.
 */
package syvitec.cyrivia.task

import androidx.fragment.app.FragmentActivity
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import app.update.InAppUpdateWorkObserver
import app.update.OnActivityResult
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.task.NativePluginBaseWorker.Companion.LifeCycle
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class NativePluginWorkManager(val activity: FragmentActivity, val coroutine: CoroutineScope) : InAppUpdateWorkObserver(activity) {

	companion object {
		private val TAG = NativePluginWorkManager::class.simpleName!!
	}

	/**
	 * cancelAllWork affects every request in this WorkManager instance, not only plugin work;
	 * pruneWork then drops the records of finished work.
	 */
	fun cleanUpWork() {
		workManagerInstance.cancelAllWork()
		workManagerInstance.pruneWork()
	}

	suspend fun startWorker(lifeCycle: LifeCycle, onActivityResult: OnActivityResult? = null, callback: ((Boolean) -> Unit)) = withContext(Dispatchers.Main) {
		if (CyriViaConfig.nativePluginWorkerArr.isNotEmpty()) {
			val workerData = Data.Builder()
			workerData.putInt(NativePluginBaseWorker.KEY_LIFECYCLE, lifeCycle.ordinal)
			if (onActivityResult != null) {
				workerData.putString(NativePluginBaseWorker.KEY_ONACTIVITY_RESULT, NativePluginBaseWorker.serializeOnActivityResultDataToJson(onActivityResult))
			}
			val data = workerData.build()

			val requests = mutableListOf<OneTimeWorkRequest>()
			// Every request gets the same Data, so all plugins receive the same event and activity
			// result.
			for (requestBuilder in CyriViaConfig.nativePluginWorkerArr) {
				requests.add(requestBuilder.setInputData(data).build())
			}

			// Each event has its own unique name and uses REPLACE. A second ON_PAUSE call replaces
			// a still-pending pause chain, while the ON_PAUSE and ON_RESUME chains leave each
			// other alone.
			val nativePluginWorkTag = when (lifeCycle) {
				LifeCycle.ON_CREATE -> "nativePluginOnCreateWork"
				LifeCycle.ON_RESUME -> "nativePluginOnResumeWork"
				LifeCycle.ON_PAUSE -> "nativePluginOnPauseWork"
				LifeCycle.ON_DESTROY -> "nativePluginOnDestroyWork"
				LifeCycle.ON_ACTIVITY_RESULT -> "nativePluginOnActivityResultWork"
			}
			workManagerInstance.beginUniqueWork(
				nativePluginWorkTag,
				ExistingWorkPolicy.REPLACE,
				requests
			).enqueue()
			val liveData = workManagerInstance.getWorkInfosForUniqueWorkLiveData(nativePluginWorkTag)

			// Both actions launch the callback in the passed coroutine scope through launchSafety;
			// the second lambda logs the throwable it is given.
			val nativePluginWorkSuccess: (() -> Job) = {
				coroutine.launchSafety(block = {
					callback(true)
				}) {
					WLog.e(it.message, it)
				}
			}
			val nativePluginWorkFail: (() -> Job) = {
				coroutine.launchSafety(block = {
					callback(false)
				}) {
					WLog.e(it.message, it)
				}
			}

			withContext(Dispatchers.Main) {
				// The activity is the lifecycle owner, so updates are delivered only while it is
				// started, and the observer is removed when it is destroyed.
				liveData.observe(activity) {
					observeWorkData(liveData, nativePluginWorkSuccess, nativePluginWorkFail)
				}
			}
		} else {
			// An empty worker list counts as success.
			callback(true)
		}
	}
}
