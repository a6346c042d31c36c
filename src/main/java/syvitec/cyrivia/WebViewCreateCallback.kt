/*
 * When configuration is ready, builds the engine web view on the UI thread and installs a touch
 * listener that notifies page script on every finger lift. The created view or an error goes to
 * the caller's start interface if one was supplied, otherwise to the engine callback.
 */
package syvitec.cyrivia

import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.WebViewEngineOptions
import android.view.MotionEvent

class WebViewCreateCallback(
    private val matrix: CyriVia,
    private val options: WebViewEngineOptions,
    private val startWebViewInterface: CyriViaData.StartWebViewInterface?
) {
    fun onConfigReady(it: String) {

        // Android web views must be created and touched on the UI thread, hence the hop from the
        // config thread.
        matrix.activity.runOnUiThread {
            createWebView(matrix, options, startWebViewInterface)
        }
    }

    private fun createWebView(
        matrix: CyriVia,
        options: WebViewEngineOptions,
        startWebViewInterface: CyriViaData.StartWebViewInterface?
    ) {

        // The boolean tells the use case whether a start interface is present.
        matrix.matrixWebViewUseCase.createWebView(
            options,
            startWebViewInterface != null,
            matrix.callback,
            {

                it.setOnTouchListener { v, event ->

                    if (event.action == MotionEvent.ACTION_UP) {
                        it.evaluateJavascript("javascript:\$h.onWebviewTouched();", null)
                    }

                    // Returning false leaves the event unconsumed, so scrolling and clicks still
                    // reach the web view.
                    false
                }

                if (startWebViewInterface == null)
                    matrix.callback?.onMatrixWebViewCreated(options.tag, it)
                else
                    startWebViewInterface.onMatrixWebViewCreate(it)
            },
            {
                if (startWebViewInterface == null)
                    matrix.callback?.onMatrixError(options.tag, it)
                else
                    startWebViewInterface.onError(it)
            }
        )
    }
}
