/*
 * Shows Alert and Confirm dialogs and reports each button press, cancel or back-key press through
 * one callback as a Boolean with a null value. The last dialog shown is remembered so that dismiss
 * can cancel it.
 */
package app.bridge

import android.content.Context
import android.view.KeyEvent.KEYCODE_BACK
import androidx.appcompat.app.AlertDialog

class DialogHelper(private val context: Context) {
    /**
     * Only the most recent dialog is kept, so dismiss cannot reach a dialog that an earlier call
     * showed.
     */
    private var dialog: AlertDialog? = null

    interface DialogResultCallback {
        fun onResult(result: Boolean, value: String?)
    }

    /**
     * Dialog.cancel fires the dialog's cancel listener, so the callback gets false.
     */
    fun dismiss(){
        dialog?.cancel()
    }
    fun showAlert(message: String?, result: DialogResultCallback) {
        val dlg = AlertDialog.Builder(context)
        dlg.setMessage(message)
        dlg.setTitle("Alert")
        dlg.setCancelable(true)
        dlg.setPositiveButton(android.R.string.ok) { _, _ -> result.onResult(true, null) }
        dlg.setOnCancelListener { _ -> result.onResult(false, null) }
        // Back reports true, like OK. Returning false lets the dialog's own back handling run
        // after the callback.
        dlg.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KEYCODE_BACK) {
                result.onResult(true, null)
                return@setOnKeyListener false
            }
            // Every other key returns true, so the listener consumes it and the dialog never sees
            // it.
            true
        }
        dialog = dlg.show()
    }

    fun showConfirm(message: String?, result: DialogResultCallback) {
        val dlg = AlertDialog.Builder(context)
        dlg.setMessage(message)
        dlg.setTitle("Confirm")
        dlg.setCancelable(true)
        dlg.setPositiveButton(android.R.string.ok) { _, _ -> result.onResult(true, null) }
        dlg.setNegativeButton(android.R.string.cancel) { _, _ -> result.onResult(false, null) }
        dlg.setOnCancelListener { _ -> result.onResult(false, null) }
        dlg.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KEYCODE_BACK) {
                // Unlike the alert, back on a confirm counts as a refusal.
                result.onResult(false, null)
                return@setOnKeyListener false
            }
            true
        }
        dialog = dlg.show()
    }

}
