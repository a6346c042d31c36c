/*
 * Runs GenerateEngineJsFromLocalSp5Result for the plugin script's file name on the IO dispatcher
 * in the given scope. It suspends until that copy finishes and returns its success flag.
 */
package engine.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class GenerateEngineJsFromLocalSp5(
    private val pluginScript: WebsquareEngineUpdate.PluginScript,
    private val webSquareEngineUpdate: WebsquareEngineUpdate
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        val fileName = pluginScript.fileName
        return scope.async(Dispatchers.IO) {
            GenerateEngineJsFromLocalSp5Result(webSquareEngineUpdate, fileName).run()
        }.await()
    }
}
