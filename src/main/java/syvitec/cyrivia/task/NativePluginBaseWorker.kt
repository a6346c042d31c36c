/*
 * Runs one lifecycle step of a native plugin inside WorkManager. The lifecycle ordinal and an
 * optional JSON-encoded activity result arrive in the input data, and startWork routes to the
 * matching abstract hook. The future it returns stays pending until the subclass completes it
 * through completer. The activity and coroutine scope are read from CyriViaData while the worker
 * is being constructed.
 */
package syvitec.cyrivia.task

import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.FragmentActivity
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.update.OnActivityResult
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import syvitec.cyrivia.config.CyriViaData
import kotlinx.coroutines.CoroutineScope

abstract class NativePluginBaseWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

	companion object {
		val TAG = NativePluginBaseWorker::class.simpleName!!

		const val KEY_LIFECYCLE = "keyLifeCycle"
		const val KEY_ONACTIVITY_RESULT = "keyOnActivityResult"

		enum class LifeCycle {
			ON_CREATE,
			ON_RESUME,
			ON_PAUSE,
			ON_DESTROY,
			ON_ACTIVITY_RESULT
		}

		/**
		 * Gson is used in both directions: the enqueueing side serializes and the worker
		 * deserializes, so both depend on the same OnActivityResult field layout.
		 */
		fun deserializeOnActivityResultDataFromJson(jsonString: String): OnActivityResult {
			val gson = Gson()
			return gson.fromJson(jsonString, OnActivityResult::class.java)
		}

		fun serializeOnActivityResultDataToJson(workerData: OnActivityResult): String {
			val gson = Gson()
			return gson.toJson(workerData)
		}
	}

	/**
	 * Needs CyriViaData.cyriVia to be set before the worker is built; a null there makes this cast
	 * throw during construction.
	 */
	val pluginWorkerActivity = CyriViaData.cyriVia?.activity as FragmentActivity
	val cyriViaScope = CyriViaData.cyriVia?.scope as CoroutineScope

	/**
	 * A missing key falls back to ON_CREATE's ordinal, so a request built without this key runs
	 * onCreate.
	 */
	var lifeCycle = inputData.getInt(KEY_LIFECYCLE, LifeCycle.ON_CREATE.ordinal)
	private val onActivityResultData = inputData.getString(KEY_ONACTIVITY_RESULT)?.let {
		deserializeOnActivityResultDataFromJson(it)
	}
	var completer: CallbackToFutureAdapter.Completer<Result>? = null
	/**
	 * getFuture runs its lambda immediately, so completer is already non-null once construction
	 * finishes. The hooks must call set, setException or setCancelled on it, or the work never
	 * finishes.
	 */
	private val future: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { it.also { completer = it } }

	abstract fun onCreate()

	abstract fun onResume()

	abstract fun onPause()

	abstract fun onDestroy()

	abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

	override fun startWork(): ListenableFuture<Result> {
		// An ordinal outside the enum calls no hook, but the pending future is still returned.
		when (lifeCycle) {
			LifeCycle.ON_CREATE.ordinal -> {
				onCreate()
			}
			LifeCycle.ON_RESUME.ordinal -> {
				onResume()
			}
			LifeCycle.ON_PAUSE.ordinal -> {
				onPause()
			}
			LifeCycle.ON_DESTROY.ordinal -> {
				onDestroy()
			}
			LifeCycle.ON_ACTIVITY_RESULT.ordinal -> {
				// This branch is only valid when the request carried KEY_ONACTIVITY_RESULT;
				// without it onActivityResultData is null and the !! throws inside startWork.
				onActivityResult(onActivityResultData?.requestCode!!, onActivityResultData.resultCode, onActivityResultData.intent)
			}
		}
		return future
	}
}
