/*
 * Relays a configuration error to the engine callback, tagged so the listener knows which engine
 * failed.
 */
package syvitec.cyrivia

import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.WebViewEngineOptions

class ConfigErrorCallback(
    private val matrix: CyriVia,
    private val options: WebViewEngineOptions,
) {
    fun onError(it: MatrixError) {
        matrix.callback?.onMatrixError(options.tag, it)
    }
}
