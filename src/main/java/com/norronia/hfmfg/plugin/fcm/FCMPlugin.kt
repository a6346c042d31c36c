/*
 * Handles messaging actions by name. "ready" succeeds at once, "getToken" returns the stored
 * token, and "registerNotification" raises an event on MainViewModel. Unknown actions are reported
 * with NOT_DEFINED_ACTION. Every branch returns true, so the result is reported only through the
 * callback.
 */
package com.norronia.hfmfg.plugin.fcm

import com.norronia.hfmfg.plugin.BasePlugin

import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus

import messaging.MessagingService

class FCMPlugin : BasePlugin() {

    companion object {
        const val TAG: String = "FCMPlugin"
    }

    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        WLog.d(TAG, "action: $action")
        setCallbackContext(callbackContext)
        return when (action) {
            "ready" -> {
                callbackContext.success()
                true
            }

            "getToken" -> {
                WLog.d(TAG, "getToken: ${MessagingService.TokenStore.token()}")
                // orEmpty turns a missing token into an empty string, so the caller still gets
                // success without a token.
                callbackContext.success(MessagingService.TokenStore.token().orEmpty())
                true
            }

            "registerNotification" -> {
                // The event and the success reply run on the UI thread, after execute has already
                // returned true.
                pluginActivity.runOnUiThread {
                    mainViewModel.registerNotificationEvent().setValue(true)
                    callbackContext.success()
                }
                true
            }

            else -> {
                // Returning true here means the action was consumed, and the failure reaches the
                // caller only through error.
                callbackContext.error(CallbackStatus.NOT_DEFINED_ACTION)
                true
            }
        }
    }
}
