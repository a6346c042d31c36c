/*
 * Intercepts the system back press and forwards it to the script handler of every registered web
 * view, skipping views whose engine options turn back handling off. It then notifies the engine
 * callback once.
 */
package syvitec.cyrivia

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import syvitec.cyrivia.config.CyriViaData

class BackPressHandler(
    private val activity: FragmentActivity,
    private val matrix: CyriVia,
) :
    OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {

        if (activity.isFinishing) return

        CyriViaData.webViewList.forEach {

            // Only an explicit false skips a view; a view with no matching options still gets the
            // script call.
            matrix.getCurrentEngineOptions(it.tag)?.let { option ->
                if (!(option.useOnBackPressed)) return@forEach
            }

            val url: String =
                if (it.isSubWebView) {
                    "javascript:\$h.onBackKeyPressed({'popup':false});"
                } else {
                    "javascript:\$h.onBackKeyPressed();"
                }

            it.matrixWebView.loadUrl(url)
        }

        matrix.callback?.onBackPressed()

    }
}
