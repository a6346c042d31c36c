/*
 * Carries an optional status and message, so errors can always produce a status model and text
 * even when either one is missing.
 */
package syvitec.cyrivia.base.plugin.device

import syvitec.cyrivia.view.core.CallbackStatus
import syvitec.cyrivia.view.core.CallbackStatusModel

class DevicePluginException(callbackStatus: CallbackStatus? = null, message: String? = null)
    : Exception(message) {

    val callbackStatus: CallbackStatus? = callbackStatus

    fun errorMessage(): String {
        // An explicit message wins, then the status's errorMsg, then an empty string.
        return message ?: callbackStatus?.errorMsg ?: ""
    }

    fun getStatusModel(): CallbackStatusModel {
        // With no status, the model for UNKNOWN is returned.
        return callbackStatus?.statusModel ?: CallbackStatus.UNKNOWN.statusModel
    }
}
