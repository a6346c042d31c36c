/*
 * Copies one engine JS file from the local websquare asset directory to the engine marker path on
 * disk, creating parent directories first. Any exception makes run return false. The stack trace
 * is logged at error level and a follow-up message at debug level. For a missing file, that
 * message names server generation as the next step. On success the code logs completion and
 * returns true.
 */
package engine.update

import engine.update.WebsquareEngineUpdate.Companion.engineMarkerPathOf
import engine.update.WebsquareEngineUpdate.Companion.localWebsquareDirOf
import syvitec.cyrivia.utils.WLog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.apache.commons.io.IOUtils

class GenerateEngineJsFromLocalSp5Result(
    private val webSquareEngineUpdate: WebsquareEngineUpdate,
    private val fileName: String
) {
    suspend fun run(): Boolean {
        return runCatching {
            // The asset source is the same as in GenerateEngineJsFromLocalResult; only the target
            // directory differs, engineMarkerPathOf instead of engineJsPathOf.
            val file = File(engineMarkerPathOf(webSquareEngineUpdate), fileName)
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
            if (error is FileNotFoundException) {
                WLog.d(
                    "CyriVia",
                    "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                    "$fileName is not found local. start generateEngineJSFromServer."
                )
            } else {
                WLog.d(
                    "CyriVia",
                    "WebSquare Engine Update:${webSquareEngineUpdate.engineOptions.tag}",
                    "Generate $fileName fail. Plz Check local engine js in assets."
                )
            }
        }.isSuccess
    }
}
