/*
 * Copies one engine JS file from the local websquare asset directory to the engine JS path on
 * disk, creating parent directories first. runCatching turns any exception into false after it
 * logs the stack trace and an error message. That message tells a file-not-found case apart from
 * other failures. On success the code logs completion and returns true.
 */
package engine.update

import engine.update.WebsquareEngineUpdate.Companion.engineJsPathOf
import engine.update.WebsquareEngineUpdate.Companion.localWebsquareDirOf
import syvitec.cyrivia.utils.WLog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.apache.commons.io.IOUtils

class GenerateEngineJsFromLocalResult(
    private val webSquareEngineUpdate: WebsquareEngineUpdate,
    private val fileName: String
) {
    suspend fun run(): Boolean {
        return runCatching {
            val file = File(engineJsPathOf(webSquareEngineUpdate), fileName)
            // The result of mkdirs is ignored. If the directory still cannot be made,
            // FileOutputStream throws and run returns false.
            file.parentFile?.mkdirs()
            webSquareEngineUpdate.context.assets.open("${localWebsquareDirOf(webSquareEngineUpdate)}/$fileName").use { input ->
                FileOutputStream(file).use { output ->
                    IOUtils.copy(input, output)
                }
            }
            WLog.d(
                "CyriVia",
                "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                "Generate $fileName Finished from local."
            )
        }.onFailure { error ->
            error.stackTraceToString().let(WLog::e)
            // FileNotFoundException can come either from a missing asset or from an output file
            // that cannot be opened. Both get the not-found message.
            if (error is FileNotFoundException) {
                WLog.e(
                    "CyriVia",
                    "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                    "$fileName is not found local. Plz Check local engine js in assets."
                )
            } else {
                WLog.e(
                    "CyriVia",
                    "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                    "Generate $fileName fail. Plz Check local engine js in assets."
                )
            }
        }.isSuccess
    }
}
