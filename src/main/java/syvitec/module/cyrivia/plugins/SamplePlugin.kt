/*
 * Answers plugin calls by action: "echo" shows the raw arguments in a short toast and reports
 * success, and any other action reports a NOT_DEFINED_ACTION error through the callback.
 */
package syvitec.module.cyrivia.plugins

import android.util.Log
import android.widget.Toast

import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus

class SamplePlugin: CyriViaPlugin() {

    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        Log.d("SamplePlugin", "SamplePlugin action = $action")

        if(action == "echo") {
            Toast.makeText(pluginContext, rawArgs, Toast.LENGTH_SHORT).show()
            callbackContext.success()
        } else {
            // 2000: 정의되지 않은 action
            callbackContext.error(CallbackStatus.NOT_DEFINED_ACTION.statusModel, "Action is not defined.")
        }

        // True even for unknown actions; the error goes through the callback.
        return  true
    }

}
