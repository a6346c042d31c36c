/*
 * Opens the zip under the local engine asset path whose name the lookup task wrote into
 * fileNameRef, and buffers it. The stream goes to the downloader's unzipStreamTask, which extracts
 * into the storage path. The stream is closed when that call returns, and the task's Boolean
 * becomes run's result.
 */
package engine.update

import android.content.res.AssetManager
import engine.update.WebsquareEngineUpdate.EngineDownloader
import engine.update.WebsquareEngineUpdate.Companion.localEnginePathOf
import engine.update.WebsquareEngineUpdate.Companion.storagePathOf
import java.io.BufferedInputStream
import kotlin.jvm.internal.Ref

class UnzipLocalEngineResult(
    private val assetManager: AssetManager,
    private val webSquareEngineUpdate: WebsquareEngineUpdate,
    private val fileNameRef: Ref.ObjectRef<String>,
    private val downloader: EngineDownloader
) {
    suspend fun run(): Boolean {
        return BufferedInputStream(
            assetManager.open("${localEnginePathOf(webSquareEngineUpdate)}/${fileNameRef.element}")
        ).use { input ->
            downloader.unzipStreamTask(input, storagePathOf(webSquareEngineUpdate))
        }
    }
}
