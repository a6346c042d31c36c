/*
 * Runs a staged resource update for one web-view engine and reports the outcome through callbacks.
 * updateStart takes a mutex and checks the appId. firstStep then runs the asset and local copies
 * side by side, secondStep runs the engine and refresh updates side by side, and thirdStep runs
 * the custom update. Each step writes the shared state field, which goes into the final result,
 * and a failed step reports false without starting later steps. Apart from this chain,
 * checkOfflineMode shows an offline dialog on the main thread, and checkRefreshUpdate runs a
 * standalone refresh update and reports a stored integer.
 */
package syvitec.cyrivia

import android.content.Context
import android.content.DialogInterface

import app.asset.CopyAsset
import app.asset.LocalResourceCopy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.customupdate.CustomUpdate
import lock.UpdateLockProvider
import engine.update.RefreshUpdate
import engine.update.WebsquareEngineUpdate

import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.MatrixLocalConst.TestField
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CallbackContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class InAppUpdateUseCase(
	val context: Context,
	private val dataStoreRepository: DataStoreRepository,
	private val engineOptions: WebViewEngineOptions
) {
	/**
	 * This one Job is the parent of all three steps and of every launch on scope. When updateStart
	 * cancels it after a failure, running steps stop, and so does dialog work started on scope.
	 */
	private val coroutineContext = Job() + Dispatchers.Default
	private val scope = CoroutineScope(coroutineContext)
	/**
	 * This is null when serverConfig is null. updateStart refuses to start when it is null or
	 * empty, and the steps' non-null assertions rely on that check.
	 */
	private val appId = engineOptions.serverConfig?.appId
	/**
	 * Each step sets this as it starts, and only a successful custom update sets COMPLETE.
	 * updateStart reports it as the stage reached, so a failed copy reports FIRST_STEP.
	 */
	private var state = InAppUpdateState.IDLE

	/**
	 * Negative spans clamp to zero. For example, start 500 and end 300 give 0, not -200, so the
	 * logged total never shrinks.
	 */
	private fun calculateInterval(start: Long, end: Long): Long {
		val interval = end - start
		return if (interval < 0) 0 else interval
	}

	private suspend fun firstStep(
		callback: CyriViaCallback,
		onResult: (Boolean) -> Unit
	) {
		withContext(coroutineContext) {
			state = InAppUpdateState.FIRST_STEP

			/* context, engineOptions, appId 로 통일 */
			val assetResourceCopyResult = async { CopyAsset(context, dataStoreRepository, engineOptions, callback, appId!!).doWork() }
			// Both copies start at once. If the asset copy returns false, && skips awaiting this
			// one, but withContext still waits for it to finish before returning.
			val localResourceCopyResult = async { LocalResourceCopy(context, dataStoreRepository, engineOptions, callback, appId!!).doWork() }

			val includeCondition = assetResourceCopyResult.await() && localResourceCopyResult.await()

			if (includeCondition) {
				// An offline engine stops after the copies and reports success, skipping the
				// engine, refresh and custom updates.
				if (engineOptions.isOffline) {
					onResult.invoke(true)
				} else {
					secondStep(callback) { execute: Boolean ->
						onResult.invoke(execute)
					}
				}
			} else if (!includeCondition) {
				onResult(false)
				WLog.e("failed to firstStep. ++++++ ")
			}
		}
	}

	/**
	 * With no callbackContext, this returns true and sends nothing. Otherwise it calls success at
	 * once, before the dialog appears, and returns false.
	 */
	private fun notifyContextSuccess(callbackContext: CallbackContext?): Boolean {
		// This is appFull flow.
		if (callbackContext == null) {
			return true    // 첫 프레임(appFull flow)일 경우 -> 콘텍스트가 없다. callbackContext success() 를 하지 않는다.
		} else {             // 첫 프레임이 아닌 콘텍스트가 있는 경우 -> success 를 한다.
			callbackContext.success()
			return false
		}
	}

	internal suspend fun showProviderUpdateTimeInterval() {
		withContext(Dispatchers.Default) {
			val assetInterval = calculateInterval(TestField.assetResourceCopy_start_time, TestField.assetResourceCopy_end_time)
			val localResourceInterval = calculateInterval(TestField.localResourceCopy_start_time, TestField.localResourceCopy_end_time)
			val refreshInterval = calculateInterval(TestField.refreshUpdate_start_time, TestField.refreshUpdate_end_time)
			val refreshCheckInterval = calculateInterval(TestField.refreshCheck_start_time, TestField.refreshCheck_end_time)
			val engineInterval = calculateInterval(TestField.engineUpdate_start_time, TestField.engineUpdate_end_time)
			val customInterval = calculateInterval(TestField.customUpdate_start_time, TestField.customUpdate_end_time)
			// The total adds all six spans even when the policies below leave some of them
			// unlogged.
			val totalInterval = assetInterval + localResourceInterval + refreshInterval + refreshCheckInterval + engineInterval + customInterval

			WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "##############################################################")
			WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 1] Asset Interval = $assetInterval")
			engineOptions.serverConfig?.let {
				if (it.matrixConfig.localUpdatePolicy)
					WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 2] Local Resource Interval = ${if (localResourceInterval < 0) 0 else localResourceInterval}")

				// The type is lowercased, so "WebSquare" also matches.
				if (it.matrixConfig.frameworkType.lowercase() == FRAMEWORK_TYPE_WEBSQUARE) {
					WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 3] Engine Interval = $engineInterval")
					WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 4] Custom Interval = ${if (customInterval < 0) 0 else customInterval}")
				}

				if (it.matrixConfig.refreshUpdatePolicy) {
					WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 5] Refresh Interval = $refreshInterval")
					WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag][Step 6] Refresh Check Interval = $refreshCheckInterval")
				}
			}
			WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "[$engineTag] Whole W-Matrix Start Interval = $totalInterval")
			WLog.d(TAG_CYRIVIA, TAG_STEP_INTERVAL, "##############################################################")
			WLog.system("[$engineTag] Total step execute time is $totalInterval millisecond.")
		}
	}

	internal val engineTag: String
		get() {
			return engineOptions.tag
		}

	private suspend fun secondStep(
		callback: CyriViaCallback,
		onResult: (Boolean) -> Unit
	) {
		withContext(coroutineContext) {
			state = InAppUpdateState.SECOND_STEP

			// As in firstStep, both updates run at once and both must return true for the chain to
			// continue.
			val engineUpdateResult = async { WebsquareEngineUpdate(context, dataStoreRepository, engineOptions, callback, appId!!).doWork() }
			val refreshUpdateResult = async { RefreshUpdate(context, dataStoreRepository, engineOptions, callback, appId!!).doWork() }

			val checkRefreshUpdate = engineUpdateResult.await() && refreshUpdateResult.await()

			if (checkRefreshUpdate) {
				thirdStep(callback) { execute: Boolean ->
					onResult.invoke(execute)
				}
			} else if (!checkRefreshUpdate) {
				onResult(false)
				WLog.e("failed to secondStep. ++++++ ")
			}
		}
	}

	private suspend fun thirdStep(
		callback: CyriViaCallback,
		onResult: (Boolean) -> Unit
	) {
		withContext(coroutineContext) {
			state = InAppUpdateState.THIRD_STEP

			val customUpdateResult = async { CustomUpdate(context, dataStoreRepository, engineOptions, callback, appId!!).doWork() }

			val checkCustomUpdate = customUpdateResult.await()

			if (checkCustomUpdate) {
				// This is the only place that sets COMPLETE, and it comes just before the success
				// result.
				state = InAppUpdateState.COMPLETE
				onResult.invoke(checkCustomUpdate)
			} else {
				onResult(false)
				WLog.e("failed to thirdStep. ++++++ ")
			}
		}
	}

	suspend fun checkOfflineMode(
		options: WebViewEngineOptions,
		callback: CyriViaCallback? = null,
		callbackContext: CallbackContext? = null
	) {
		withContext(Dispatchers.Main) {
			val isAppFullFlow = notifyContextSuccess(callbackContext)
			val builder = MaterialAlertDialogBuilder(context)
			// The OK handler captures this. A press within 3000 ms of the last handled one is
			// ignored. It starts at 0, so the first press always passes, and it is updated only
			// after the IO work runs.
			var lastAlertTime = 0L
			builder.setTitle("")
			builder.setMessage(CommonUtils.getResourceID("offline_alert", "string"))
			builder.setPositiveButton(android.R.string.ok) { _, _ ->
				if (System.currentTimeMillis() - lastAlertTime > 3000) {
					// The work runs on the shared scope, so a cancelled update Job skips it.
					// Errors are logged rather than thrown.
					scope.launchSafety(Dispatchers.IO, {
						if (isAppFullFlow) {
							// Only the appFull flow registers the options and reports creation,
							// because the other flow has already sent success.
							CyriViaData.engineOptionsList.add(options)
							callback?.onMatrixCreated(options.tag)
						}
						lastAlertTime = System.currentTimeMillis()
					}, { WLog.e(it.message, it) })
				}
			}

			if (isAppFullFlow) {
				// The finish button exists only in the appFull flow. It reports
				// OFFLINE_ALERT_ERROR with the offline message and then kills the process.
				builder.setNegativeButton(CommonUtils.getResourceID("error_finish", "string")) { _, _ ->
					callback?.onMatrixError(
						options.tag, MatrixError(
							OFFLINE_ALERT_ERROR,
							ErrorMsg.getErrMsg("offline_alert"),
							null,
							null,
							null
						)
					)
					CommonUtils.killProcess()
				}
			}

			// The dialog cannot be cancelled, so it closes only through a button.
			builder.setCancelable(false)
			builder.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
		}
	}

	suspend fun checkRefreshUpdate(
		callback: CyriViaCallback? = null,
		onResult: (Int) -> Unit
	) {
		withContext(Dispatchers.Default) {
			val resultRefreshUpdate = async {
				RefreshUpdate(context, dataStoreRepository, engineOptions, callback, appId!!, true).doWork()
			}

			// This boolean only decides whether the stored result is read. On false the callback
			// gets -1 directly.
			val doWorkResult = resultRefreshUpdate.await()

			if (doWorkResult) {
				val result: Int =
					dataStoreRepository.getData(PreferenceKeys.KEY_REFRESH_UPDATE_WORKER_RESULT, -1)
				onResult.invoke(result)
			}
			if (!doWorkResult) {
				onResult.invoke(-1)
			}
		}
	}

	suspend fun updateStart(
		callback: CyriViaCallback,
		onResult: (engineTag: String, result: Boolean, state: InAppUpdateState, error: Throwable?) -> Unit
	) {
		// The lock is held for the whole step chain and released in finally, so a thrown step
		// error or an appId failure still frees it. runBlocking keeps updateStart from returning
		// before every step and callback has finished. It is not a child of the steps' Job, so the
		// failure branch's cancel ends the steps but not this block.
		runBlocking(Dispatchers.Default) {
			val mutex = UpdateLockProvider.mutex()
			// This suspends until any other holder of the same mutex unlocks it, so update chains
			// that share it run one at a time.
			mutex.lock()
			try {
				if (appId.isNullOrEmpty()) {
					throw RuntimeException("engineOptions.serverConfig?.appId is Invalid.")
				}
				// The result lambda runs inside the steps' withContext, before firstStep returns,
				// and it reads state as it is at that moment.
				firstStep(callback) {
					if (it) {
						// This launch is a child of runBlocking, so updateStart also waits for the
						// timing log to finish.
						launch { showProviderUpdateTimeInterval() }
					} else {
						this@InAppUpdateUseCase.coroutineContext.cancel()
					}
					onResult(engineTag, it, state, null)
				}
			} catch (e: Throwable) {
				WLog.e("updateStart >> ${e.message}", e)
				// The cancellation from the failure branch above follows its onResult: no second result.
				if (e !is CancellationException) onResult(engineTag, false, state, e)
			} finally {
				mutex.unlock()
			}
		}
	}

	companion object {
		private const val TAG_CYRIVIA = "CyriVia"
		private const val TAG_STEP_INTERVAL = "StepInterval"
		private const val FRAMEWORK_TYPE_WEBSQUARE = "websquare"
		/**
		 * This is the error code in the MatrixError sent when the user finishes from the offline
		 * dialog.
		 */
		private const val OFFLINE_ALERT_ERROR = "-889"
	}

	/**
	 * The stages are listed in the order the chain reaches them. A failure leaves the value of the
	 * step that failed.
	 */
	enum class InAppUpdateState {
		IDLE,
		FIRST_STEP,
		SECOND_STEP,
		THIRD_STEP,
		COMPLETE,
	}
}
