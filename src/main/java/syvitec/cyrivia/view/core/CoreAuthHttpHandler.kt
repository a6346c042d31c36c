/*
 * Abstracts answering an HTTP authentication challenge: either cancel it or proceed with
 * credentials.
 */
package syvitec.cyrivia.view.core

interface CoreAuthHttpHandler {
    fun cancel()
    fun proceed(username: String, password: String)
}
