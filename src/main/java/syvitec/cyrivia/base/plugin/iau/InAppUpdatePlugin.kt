/*
 * Runs bridge actions for offline status, refresh updates and server selection, each inside a
 * coroutine on cyriviaScope, and replies through CallbackContext. execute returns at once, so
 * results reach the caller later through the callback. For a refresh-update check, the JSON
 * arguments are parsed and an indefinite snackbar may be shown. Then the use case reports a result
 * code through a callback. That code is handled in a new coroutine, which replies to the caller,
 * may show a restart dialog and dismisses the snackbar it shares with the outer call.
 */
package syvitec.cyrivia.base.plugin.iau

import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import syvitec.cyrivia.InAppUpdateUseCase
import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InAppUpdatePlugin: CyriViaPlugin() {

    companion object {
        private val TAG = InAppUpdatePlugin::class.java.simpleName

        object Action {
            const val CHECK_OFFLINE_MODE = "offlineCheck"
            const val IS_OFFLINE = "isOffline"
            const val CHECK_REFRESH_UPDATE = "checkRefreshUpdate"
            const val SHOW_SERVER_SELECT = "showServerSelect"
        }
    }

    /**
     * Built on first use rather than at construction, then reused by every later action of this
     * plugin.
     */
    private val inAppUpdateUseCase by lazy { InAppUpdateUseCase(pluginContext, cyriviaCore.cyrivia.dataStoreRepo, engineOptions) }

    /**
     * The fields are nullable because keys may be absent from the JSON. checkRefreshUpdate treats
     * a missing restart or progress as false and a missing message as the matching string
     * resource.
     */
    data class CheckRefreshUpdate(val restart: Boolean?, val restartMessage: String?,
                                  val progress: Boolean?, val progressMessage: String?)

    override fun execute(
        action: String,
        rawArgs: String,
        callbackContext: CallbackContext
    ): Boolean {
        Log.e(TAG, "$TAG exec, action = $action")
        /**
         * True is returned for every action, unknown ones included; an unknown action is only
         * logged and gets no callback reply.
         */
        val returnValue = true
        /**
         * Runs in the background; a thrown error, such as a missing serverConfig, is logged and
         * sent to the caller as an error.
         */
        cyriviaScope.launchSafety(block = {
            when (action) {
                Action.CHECK_OFFLINE_MODE -> {
                    inAppUpdateUseCase.checkOfflineMode(engineOptions, callbackContext = callbackContext)
                }
                Action.IS_OFFLINE -> {
                    callbackContext.success(
                        JSONObject().put("isOffline", engineOptions.isOffline.toString())
                    )
                }
                Action.CHECK_REFRESH_UPDATE -> {
                    checkRefreshUpdate(rawArgs, callbackContext)
                }
                // This action sends no reply to callbackContext.
                Action.SHOW_SERVER_SELECT -> cyriviaCore.cyrivia.showServerSelect()
                else -> {
                    Log.d(TAG, "Is not defined action in $TAG - action = $action")
                }
            }
        }) {
            WLog.e(it.message, it)
            // Falls back to toString() when the exception has no message.
            callbackContext.error(CallbackStatus.EXCEPTION, it.message ?: it.toString())
        }

        return returnValue
    }

    private suspend fun checkRefreshUpdate(rawArgs: String, callbackContext: CallbackContext?) {
        withContext(Dispatchers.Default) {
            // For example, {"restart":true} yields restart = true and progress = false, with both
            // messages null.
            val checkRefreshUpdate = Gson().fromJson(rawArgs, CheckRefreshUpdate::class.java)
            val restart = checkRefreshUpdate.restart ?: false
            val progress = checkRefreshUpdate.progress ?: false

            var snackBar: Snackbar? = null
            val matrixConfig = engineOptions.serverConfig!!.matrixConfig
            if (!matrixConfig.refreshUpdatePolicy) {
                // With the policy off, the caller gets this error and no snackbar or update check
                // follows.
                callbackContext?.error(CallbackStatus.NOT_USE_REFRESH_UPDATE_POLICY)
            }
            else {
                if (progress) {
                    // create progress
                    val progressMessage = checkRefreshUpdate.progressMessage ?: pluginActivity.getString(
                        getResourceID("checkRefreshUpdate_progress", "string")
                    )
                    // The snackbar is created and shown on the main thread and attached to the
                    // activity's root content view.
                    withContext(Dispatchers.Main) {
                        snackBar = Snackbar.make(
                            pluginActivity.findViewById<android.view.View>(android.R.id.content)!!,
                            progressMessage, Snackbar.LENGTH_INDEFINITE
                        )
                        snackBar?.show()
                    }
                }

                // The result is handled in a new launch on cyriviaScope so it can call delay and
                // the suspending restart dialog.
                inAppUpdateUseCase.checkRefreshUpdate { resultCode ->
                    cyriviaScope.launchSafety(block = {
                        when (resultCode) {
                            // error raised
                            -1 -> {
                                callbackContext?.error(
                                    CallbackStatus.REFRESH_UPDATE_ERROR.statusModel,
                                    "${CallbackStatus.REFRESH_UPDATE_ERROR.errorMsg} Reason (result = $resultCode)"
                                )
                            }
                            // no refresh update downloaded
                            0 -> {
                                // Replies {"result":0}.
                                callbackContext?.success(JSONObject().put("result", resultCode))
                            }
                            // refresh update is downloaded
                            1 -> {
                                // The caller receives {"result":1} before any restart dialog
                                // appears.
                                callbackContext?.success(JSONObject().put("result", resultCode))
                                // show restart message
                                if (restart)
                                    checkRefreshUpdateRestart(checkRefreshUpdate)
                            }
                        }

                        snackBar?.run {
                            delay(500)
                            dismiss()
                        }
                    }) {
                        // Failures here are only logged, because the caller may already have
                        // received its reply.
                        WLog.e(it.message, it)
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread, which the dialog needs. The dialog cannot be cancelled, so OK is
     * its only exit. OK finishes every activity in this task's affinity and then kills the
     * process.
     */
    private suspend fun checkRefreshUpdateRestart(checkRefreshUpdate: CheckRefreshUpdate) = withContext(Dispatchers.Main) {
        val restartMessage = checkRefreshUpdate.restartMessage ?: pluginActivity.getString(
            getResourceID("checkRefreshUpdate_restart", "string")
        )
        with(AlertDialog.Builder(pluginActivity)) {
            setPositiveButton(android.R.string.ok) { dialog, which ->
                pluginActivity.finishAffinity()
                CommonUtils.killProcess()
            }
            setCancelable(false)
            setMessage(restartMessage)
            show()
        }
    }
}
