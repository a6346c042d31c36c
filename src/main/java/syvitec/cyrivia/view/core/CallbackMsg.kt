/*
 * Two fixed message words, "success" and "fail", used by status models.
 */
package syvitec.cyrivia.view.core

sealed class CallbackMsg(val msg: String) {
    object Success: CallbackMsg("success")
    object Fail: CallbackMsg("fail")
}
