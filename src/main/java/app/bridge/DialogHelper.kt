package app.bridge

import android.content.Context
import android.view.KeyEvent.KEYCODE_BACK

class DialogHelper(private val context: Context) {
    private var dialog: androidx.appcompat.app.b_2? = null

    interface DialogResultCallback {
        fun onResult(result: Boolean, value: String?)
    }

    fun dismiss(){
        dialog?.cancel()
    }
    fun showAlert(message: String?, result: DialogResultCallback) {
        val dlg = h6.b_2(context)
        dlg.h(message)
        dlg.p("Alert")
        dlg.d(true)
        dlg.m(android.R.string.ok) { _, _ -> result.onResult(true, null) }
        dlg.C { _ -> result.onResult(false, null) }
        dlg.l { _, keyCode, _ ->
            if (keyCode == 4) {
                result.onResult(true, null)
                return@l false
            }
            true
        }
        dialog = dlg.q()
    }

    fun showConfirm(message: String?, result: DialogResultCallback) {
        val dlg = h6.b_2(context)
        dlg.h(message)
        dlg.p("Confirm")
        dlg.d(true)
        dlg.m(android.R.string.ok) { _, _ -> result.onResult(true, null) }
        dlg.A(android.R.string.cancel) { _, _ -> result.onResult(false, null) }
        dlg.C { _ -> result.onResult(false, null) }
        dlg.l { _, keyCode, _ ->
            if (keyCode == KEYCODE_BACK) {
                result.onResult(false, null)
                return@l false
            }
            true
        }
        dialog = dlg.q()
    }

}
