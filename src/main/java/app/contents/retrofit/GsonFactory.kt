/*
 * Supplies a Gson that leaves characters such as < and & unescaped.
 */
package app.contents.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal object GsonFactory : () -> Gson {
    override fun invoke(): Gson = GsonBuilder().apply {
        disableHtmlEscaping()
    }.create()
}
