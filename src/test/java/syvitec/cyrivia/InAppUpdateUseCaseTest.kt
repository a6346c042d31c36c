/*
 * Tests the update chain that CyriVia.start runs after create, and its steps one at a time:
 * CopyAsset, WebsquareEngineUpdate, RefreshUpdate and the custom update that InAppUpdateUseCase
 * joins. setUp releases CommonUtils, drops the database instance, clears engine options and the
 * data store, and deletes the appId's external files folder, so each test starts empty. create
 * registers a tag against a stub port and prepares its configuration. The step tests then call
 * doWork or the use case and check files under storagePath, database rows and the values kept
 * under PreferenceKeys. Tests that change server files use copiedStub, a stub over a temporary
 * copy of the data.
 */
package syvitec.cyrivia

import android.webkit.WebView
import app.asset.CopyAsset
import androidx.fragment.app.FragmentActivity
import engine.update.RefreshUpdate
import engine.update.WebsquareEngineUpdate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.db.CyriViaDB
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.CryptoHelper
import testutil.TestHost
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

/**
 * Start's update chain against the stub server, and each step as InAppUpdateUseCase joins them.
 */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateUseCaseTest {
    private val created = CopyOnWriteArrayList<String>()
    private val started = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<String>()
    /**
     * Holds the stub processes started by copiedStub; tearDown destroys them.
     */
    private val stubs = ArrayList<Process>()
    private lateinit var activity: FragmentActivity
    private lateinit var cyriVia: CyriVia

    private val callback = object : CyriViaCallback {
        override fun onDismissLoadingLayout() {}
        override fun onBackPressed() {}
        override fun onMatrixWebViewCreated(tag: String, webView: WebView) {}
        override fun onMatrixCreated(tag: String) { created.add(tag) }
        override fun onMatrixStarted(tag: String) { started.add(tag) }
        override fun onMatrixGroupSelect(group: ServerGroup) {}
        // Only the error code is kept, so tests compare lists of codes.
        override fun onMatrixError(tag: String, error: MatrixError) { errors.add(error.errorCode) }
    }

    @Before
    fun setUp() {
        TestHost.initProviders()
        // the SDK's singletons outlive a test: start each one from nothing
        CommonUtils.release()
        CyriViaDB.destroyInstance()
        CyriViaData.engineOptionsList.clear()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        cyriVia = CyriVia(activity, callback)
        TestHost.await { cyriVia.dataStoreRepo.clearDataStore() }
        // Removes whatever an earlier test left in this appId's external files folder.
        File(activity.getExternalFilesDir(null), APP_ID).deleteRecursively()
    }

    @After
    fun tearDown() {
        stubs.forEach { it.destroy() }
    }

    @Test
    fun startRunsEveryStepOnceThenSkipsWhatIsCurrent() {
        TestHost.startStub()
        // create waits for the created event and prepares the configuration before start runs the
        // chain.
        val options = create("main", TestHost.PORT)
        cyriVia.start("main")
        // Waits up to 60 seconds for the one started event.
        assertTrue(TestHost.idleUntil(60_000) { started.size == 1 })
        assertEquals(listOf<String>(), errors)
        val storage = File(options.storagePath)
        val data = File("stubs/server/data/cyrivia-app")
        runBlocking {
            // CopyAsset: every file of www_content.zip with its hash in the AssetZip table
            val assets = HashMap<String, String>()
            // Builds the expected map from each file entry of the bundled zip, skipping folders,
            // keyed by its absolute path under storage with the SHA-1 of its bytes as the value.
            ZipInputStream(activity.assets.open("www_content.zip")).use { zis ->
                generateSequence { zis.nextEntry }.filter { !it.isDirectory }
                    .forEach { assets[File(storage, it.name).absolutePath] = CryptoHelper.HASH.sha1(zis.readBytes()) }
            }
            assertEquals(assets, cyriVia.database.assetZipDao().getAllByAppId(APP_ID).associate { it.filePath to it.fileHash })
            assertTrue(File(storage, "cyrivia.js").exists())
            // LocalResourceCopy
            assertTrue(File(storage, "local/resource.json").absolutePath in cyriVia.database.localResourceDao().getAllFilePath())
            assertTrue(File(storage, "local/resource.json").exists())
            // WebsquareEngineUpdate: the server's engine (newer than the bundled one) and its loader script
            assertEquals("5.0_5.1000", stored(PreferenceKeys.ENGINE_VERSION))
            assertEquals(File(data, "www/engine/websquare_5.0_5.1000/websquare/websquare.js").readText(), File(storage, "websquare/websquare.js").readText())
            assertEquals(File(data, "www/javascriptLoader.wq").readText(), File(storage, "websquare/_websquare_/HybridPluginAll.js").readText())
            // RefreshUpdate: the table and its files
            assertEquals(3, cyriVia.database.refreshHashDao().getAllAsc(APP_ID).size)
            assertEquals(File(data, "refresh/css/app.css").readText(), File(storage, "css/app.css").readText())
            // CustomUpdate: unzipped, ETag kept
            assertTrue(File(storage, "websquare/custom/notice.txt").exists())
        }
        val eTag = stored(PreferenceKeys.CUSTOM_UPDATE_E_TAG)
        // The ETag is stored as sent, with its quotes.
        assertTrue(eTag.startsWith("\""))

        // a second start: same asset checksum, same engine version, unchanged refresh table, custom 304
        val removed = listOf("cyrivia.js", "websquare/websquare.js", "websquare/custom/notice.txt", "js/app.js")
        // Deleting files and editing one locally shows whether any step runs again: nothing
        // deleted comes back and the local edit is kept.
        removed.forEach { assertTrue(File(storage, it).delete()) }
        File(storage, "css/app.css").writeText("local")
        cyriVia.start("main")
        assertTrue(TestHost.idleUntil(60_000) { started.size == 2 })
        assertEquals(listOf<String>(), errors)
        removed.forEach { assertFalse(it, File(storage, it).exists()) }
        assertEquals("local", File(storage, "css/app.css").readText())
        // The ETag and engine version are unchanged after the second start.
        assertEquals(eTag, stored(PreferenceKeys.CUSTOM_UPDATE_E_TAG))
        assertEquals("5.0_5.1000", stored(PreferenceKeys.ENGINE_VERSION))
    }

    @Test
    fun anAssetUnzipThatFailedRunsAgainNextTime() {
        // The stub starts on port 18574 over a fresh copy of the data.
        copiedStub(18574)
        val options = create("asset", 18574)
        // a folder where the zip's cyrivia.js goes makes the unzip fail
        val blocker = File(options.storagePath, "cyrivia.js")
        // A folder named cyrivia.js, with a child in it, stands where the zip's file goes, so the
        // first doWork answers false.
        assertTrue(File(blocker, "x").mkdirs())
        assertFalse(runBlocking { asset(options).doWork() })
        blocker.deleteRecursively()
        // With the blocker gone the unzip runs again, so the failed run was not recorded as done.
        assertTrue(runBlocking { asset(options).doWork() })
        assertTrue(blocker.isFile)
        // The retry leaves three AssetZip rows for the appId.
        assertEquals(3, runBlocking { cyriVia.database.assetZipDao().getAllByAppId(APP_ID).size })
    }

    @Test
    fun refreshUpdateZipThenOnlyTheChangedFile() {
        val server = copiedStub(18571)
        val options = create("refresh", 18571)
        val storage = File(options.storagePath)
        // the server cannot answer the table (404): the step fails with its error
        assertTrue(server.renameTo(File(server.parentFile, "away")))
        assertFalse(runBlocking { refresh(options).doWork() })
        assertEquals(listOf("error_N004"), errors)
        assertTrue(File(server.parentFile, "away").renameTo(server))
        errors.clear()
        // a zip that cannot be unzipped (a file where its folder goes) is not recorded as applied
        File(storage, "css").writeText("blocks css/")
        assertFalse(runBlocking { refresh(options).doWork() })
        assertTrue(errors.contains("error_F004"))
        // After the failed unzip, neither a table hash nor any rows are stored.
        assertEquals("", stored(PreferenceKeys.REFRESH_TABLE_HASH))
        assertEquals(0, runBlocking { cyriVia.database.refreshHashDao().getAllAsc(APP_ID).size })

        File(storage, "css").delete()
        errors.clear()
        assertTrue(runBlocking { refresh(options).doWork() })
        assertEquals(File(server, "refresh/css/app.css").readText(), File(storage, "css/app.css").readText())
        assertEquals(3, runBlocking { cyriVia.database.refreshHashDao().getAllAsc(APP_ID).size })
        assertTrue(stored(PreferenceKeys.REFRESH_TABLE_HASH).isNotBlank())

        // one file changed on the server: just that one is fetched, by its full path; answer 1, then 0
        File(server, "refresh/js/app.js").writeText("changed();")
        File(storage, "css/app.css").writeText("local")
        // checkRefresh answers 1 after fetching the changed file: only js/app.js is replaced and
        // the local css edit stays. The second check finds nothing new and answers 0.
        assertEquals(1, checkRefresh(options))
        assertEquals("changed();", File(storage, "js/app.js").readText())
        assertEquals("local", File(storage, "css/app.css").readText())
        assertEquals(0, checkRefresh(options))
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun engineUpdatesWhenTheServerVersionIsNewerThanTheStoredOne() {
        val server = copiedStub(18572)
        val first = create("engine1", 18572)
        assertTrue(runBlocking { engine(first).doWork() })
        assertEquals("5.0_5.1000", stored(PreferenceKeys.ENGINE_VERSION))

        // the same version again: nothing is fetched
        val storage = File(first.storagePath)
        // With the same version, the deleted script stays missing, so nothing was fetched.
        File(storage, "websquare/websquare.js").delete()
        assertTrue(runBlocking { engine(first).doWork() })
        assertFalse(File(storage, "websquare/websquare.js").exists())

        // a newer engine on the server
        val engineDir = File(server, "www/engine/websquare_5.0_5.2000")
        // Renaming the engine folder and rewriting the version in the config makes the server
        // offer 5.0_5.2000.
        File(server, "www/engine/websquare_5.0_5.1000").renameTo(engineDir)
        File(engineDir, "websquare/websquare.js").writeText("engine 5.2000")
        val config = File(server, "config/$APP_ID.json")
        config.writeText(config.readText().replace("5.0_5.1000", "5.0_5.2000"))
        // The new tag fetches the changed config. Its engine lands in the same storage as the
        // first tag's, which the read of storage below relies on.
        val second = create("engine2", 18572)
        assertTrue(runBlocking { engine(second).doWork() })
        assertEquals("5.0_5.2000", stored(PreferenceKeys.ENGINE_VERSION))
        assertEquals("engine 5.2000", File(storage, "websquare/websquare.js").readText())
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun aFailingStepReportsItsErrorAndTheUpdateEndsOnce() {
        val server = copiedStub(18573)
        val config = File(server, "config/$APP_ID.json")
        // Pointing the custom update at a zip that does not exist makes that step fail.
        config.writeText(config.readText().replace("custom/custom_update.zip", "custom/missing.zip"))
        val options = create("fail", 18573)
        // the step's error, then one result: failed, at the step that failed, with no error of its own
        val results = ArrayList<String>()
        runBlocking {
            // Each call of the lambda adds one string joining ok, state and the exception.
            InAppUpdateUseCase(activity, cyriVia.dataStoreRepo, options).updateStart(callback) { _, ok, state, e -> results.add("$ok $state $e") }
        }
        // There is exactly one result: ok false at THIRD_STEP with no exception, while F003
        // arrived through the callback.
        assertEquals(listOf("false THIRD_STEP null"), results)
        assertEquals(listOf("error_F003"), errors)
        // No ETag is stored for the failed custom update.
        assertEquals("", stored(PreferenceKeys.CUSTOM_UPDATE_E_TAG))
    }

    private fun create(tag: String, port: Int): WebViewEngineOptions {
        cyriVia.create(tag, ServerData("stub", APP_ID, "http://127.0.0.1:$port", "cyrivia-app"))
        assertTrue(TestHost.idleUntil { tag in created })
        val options = cyriVia.getCurrentEngineOptions(tag)
        assertNotNull(options)
        // The configuration is prepared here, so a step's doWork can run without start.
        runBlocking { cyriVia.configurationUseCase.prepareConfiguration(options!!) }
        return options!!
    }

    /** A stub on [port] over a copy of the stub's data; answers its context folder, changeable on the fly. */
    private fun copiedStub(port: Int): File {
        // Copies the whole stub data tree to a fresh temp folder, so the tests' edits leave the
        // files under stubs/server/data untouched.
        val dir = Files.createTempDirectory("stub").toFile()
        File("stubs/server/data").copyRecursively(dir)
        // startStub must return a process here; a null fails the test.
        stubs.add(TestHost.startStub(port, dir)!!)
        return File(dir, "cyrivia-app")
    }

    private fun asset(options: WebViewEngineOptions) = CopyAsset(activity, cyriVia.dataStoreRepo, options, callback, APP_ID)

    private fun refresh(options: WebViewEngineOptions) = RefreshUpdate(activity, cyriVia.dataStoreRepo, options, callback, APP_ID)

    private fun engine(options: WebViewEngineOptions) = WebsquareEngineUpdate(activity, cyriVia.dataStoreRepo, options, callback, APP_ID)

    private fun checkRefresh(options: WebViewEngineOptions): Int {
        // answer keeps -2 unless the callback is invoked.
        var answer = -2
        runBlocking { InAppUpdateUseCase(activity, cyriVia.dataStoreRepo, options).checkRefreshUpdate(callback) { answer = it } }
        return answer
    }

    private fun stored(key: androidx.datastore.preferences.core.Preferences.Key<String>) =
        runBlocking { cyriVia.dataStoreRepo.getWorkerStoredData(key, APP_ID) }

    companion object {
        const val APP_ID = "com.norronia.hfmfg"
    }
}
