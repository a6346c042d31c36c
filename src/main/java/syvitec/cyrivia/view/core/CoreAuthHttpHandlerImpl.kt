/*
 * Passes each cancel or proceed call straight through to the wrapped Android HttpAuthHandler,
 * unchanged.
 */
package syvitec.cyrivia.view.core

import android.webkit.HttpAuthHandler

class CoreAuthHttpHandlerImpl(private val handler: HttpAuthHandler) : CoreAuthHttpHandler {
    override fun cancel() {
        handler.cancel()
    }

    override fun proceed(username: String, password: String) {
        handler.proceed(username, password)
    }
}
