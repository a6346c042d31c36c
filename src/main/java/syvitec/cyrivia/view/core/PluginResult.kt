package syvitec.cyrivia.view.core

import org.json.JSONObject

/**
 * One answer to the page: the status and the JSON message CallbackContext built. With keepCallback
 * the page keeps the callback for more answers.
 */
class PluginResult(val status: Status, message: JSONObject) {
    val message: String = message.toString()
    var keepCallback = false

    enum class Status {
        OK
    }
}
