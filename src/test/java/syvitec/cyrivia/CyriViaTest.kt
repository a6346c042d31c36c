/*
 * Tests CyriVia's launch, create, start, reset and user resource paths against the stub HTTP
 * server. They run through RecordingHost, an activity that logs each CyriViaCallback call as a
 * tag-prefixed event string and keeps each MatrixError. setUp clears the process-wide state in
 * CyriViaData, the database singleton, the active profile and the data store, so each test starts
 * as a fresh install. The launch tests build MainActivity and read the dialog its view model
 * shows. The other tests call CyriVia directly and wait for the expected event with
 * TestHost.idleUntil.
 */
package syvitec.cyrivia

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norronia.hfmfg.R
import com.norronia.hfmfg.view.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.datastore.cyriViaDataStore
import syvitec.cyrivia.base.db.CyriViaDB
import syvitec.cyrivia.base.db.entity.LocalResourceEntity
import syvitec.cyrivia.base.db.entity.RefreshHashEntity
import syvitec.cyrivia.base.db.entity.UserResourceEntity
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.unmanaged.UserResourceModel
import syvitec.cyrivia.unmanaged.UserResourceRequestType
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.CryptoHelper
import testutil.TestHost
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A host activity whose CyriViaCallback records what CyriVia reports. */
class RecordingHost : AppCompatActivity(), CyriViaCallback {
    /**
     * CopyOnWriteArrayList lets callbacks append from other threads while the test reads the
     * lists.
     */
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<MatrixError>()
    var webView: WebView? = null
    lateinit var cyriVia: CyriVia

    override fun onCreate(savedInstanceState: Bundle?) {
        // An AppCompat theme has to be set before super.onCreate so AppCompat dialogs shown later
        // can be built.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The activity is passed both as host and as callback, so every report lands in events and
        // errors.
        cyriVia = CyriVia(this, this)
    }

    override fun onDismissLoadingLayout() {}
    override fun onBackPressed() {}
    /**
     * Keeps the last created web view so a test can reach its WebViewClient.
     */
    override fun onMatrixWebViewCreated(tag: String, webView: WebView) { this.webView = webView; events += "webView:$tag" }
    override fun onMatrixCreated(tag: String) { events += "created:$tag" }
    override fun onMatrixStarted(tag: String) { events += "started:$tag" }
    override fun onMatrixGroupSelect(group: ServerGroup) {}
    override fun onMatrixError(tag: String, error: MatrixError) { errors += error; events += "error:$tag:${error.errorCode}" }
}

/** CyriVia against the stub server: launch, create, reset and user resources, error paths. */
@RunWith(RobolectricTestRunner::class)
class CyriViaTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.initProviders()
        TestHost.startStub()
        // a fresh process on the device: CyriVia's process-wide state starts empty
        CommonUtils.preInit(app)
        CyriViaData.engineOptionsList.clear()
        CyriViaData.webViewList.clear()
        CyriViaData.userResourceList = null
        CyriViaDB.destroyInstance()
        clearProfile()
        clearDataStore()
    }

    @After
    fun clearDataStore() = TestHost.await { DataStoreRepository(app.cyriViaDataStore).clearDataStore() }

    private fun clearProfile() {
        Profile.active = ""
        // activeProfileInfo is a private static field, reached by reflection and set to null
        // together with emptying active.
        Profile::class.java.getDeclaredField("activeProfileInfo").apply { isAccessible = true }.set(null, null)
    }

    private fun host(): RecordingHost = Robolectric.buildActivity(RecordingHost::class.java).setup().get()

    /**
     * single() fails the test unless the config holds exactly one group with exactly one server.
     */
    private fun RecordingHost.stubServer(): ServerData = cyriVia.getServerGroupFromConfig()!!.single().serverList.single()

    /**
     * The event list is the failure message, so a timeout shows which events did arrive.
     */
    private fun RecordingHost.await(event: String) = assertTrue(events.toString(), TestHost.idleUntil { event in events })

    private fun launchDialog(): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits up to 60 seconds for the launch chain to end in a dialog; no web view is made, so
        // webView stays null.
        assertTrue(TestHost.idleUntil(60_000) { activity.viewModel.isDialogVisible })
        assertNull(activity.webView)
        return activity.viewModel.dialogState.message
    }

    @Test
    fun launchRunsCreateStartAndEndsInLicenceRefusal() {
        val message = launchDialog()
        // The message starts with the error_W1004 text and a Reason line, and it ends with the
        // server name and error code in parentheses.
        assertTrue(message, message.startsWith(app.getString(R.string.error_W1004) + "\nReason = licenseResponseCode="))
        assertTrue(message, message.endsWith("(Stub server - error_W1004)"))
        // create fetched the server config and start set up the storage before makeWebView's licence check
        val options = CyriViaData.engineOptionsList.single()
        assertEquals("com.norronia.hfmfg", options.serverConfig?.appId)
        assertTrue(File(options.storagePath).isDirectory)
    }

    @Test
    fun unreadableProfileGivesN006() {
        // The profile name has nothing stored under it. The finally block clears it even when an
        // assertion fails.
        Profile.active = "missing"
        try {
            val message = launchDialog()
            assertTrue(message, message.startsWith(app.getString(R.string.error_N006)))
            // The parentheses hold an empty server name, and no engine options are created.
            assertTrue(message, message.endsWith("( - error_N006)"))
            assertTrue(CyriViaData.engineOptionsList.isEmpty())
        } finally {
            clearProfile()
        }
    }

    @Test
    fun createLoadsPluginsAndServerConfig() {
        val host = host()
        host.cyriVia.create("t", host.stubServer())
        host.await("created:t")
        assertEquals(
            setOf("DevicePlugin", "InAppUpdatePlugin", "AppPlugin", "ContentsPlugin", "FCMPlugin", "SamplePlugin"),
            host.cyriVia.pluginEntries.map { it.service }.toSet()
        )
        val options = host.cyriVia.getCurrentEngineOptions("t")!!
        assertEquals("com.norronia.hfmfg", options.serverConfig?.appId)
        // These values come from the fetched server config: a websquare app on the local engine,
        // with .do, .wq and .jsp as its exception filters.
        assertTrue(options.isWebsquare && options.useLocalWebsquareEngine)
        assertEquals(listOf(".do", ".wq", ".jsp"), options.exceptionServiceFilterList)
        // Only the created event arrives, because create alone neither starts nor builds a web
        // view.
        assertEquals(listOf("created:t"), host.events)
    }

    @Test
    fun unknownTagGivesN005AndUnknownAppIdGivesN001() {
        val host = host()
        host.cyriVia.start("nope")
        host.cyriVia.makeWebView("nope")
        // start and makeWebView on an unknown tag both report N005, and makeWebView reports it
        // with an empty tag.
        assertEquals(listOf("error:nope:error_N005", "error::error_N005"), host.events)
        // the server answers 1003 for an appId it does not know
        host.cyriVia.create("x", host.stubServer().copy(appId = "unknown.app"))
        host.await("error:x:error_N001")
        // The server's 1003 answer is reported as N001 with "No application ID" as its reason.
        assertEquals("No application ID", host.errors.last().errorReason)
        // any other error the server answers fails too, with its message
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        busy.createContext("/") { ex ->
            val body = "{\"errorMessage\":\"busy\",\"responseCode\":1005}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        busy.start()
        host.cyriVia.create("y", host.stubServer().copy(url = "http://127.0.0.1:${busy.address.port}"))
        host.await("error:y:error_N001")
        busy.stop(0)
        // The reason is the server's message followed by its code in brackets, and none of the
        // failed creates leaves engine options behind.
        assertEquals("busy [1005]", host.errors.last().errorReason)
        assertTrue(CyriViaData.engineOptionsList.isEmpty())
    }

    @Test
    fun offlineModeUsesStoredConfigAndShowsOfflineDialog() {
        val host = host()
        val server = host.stubServer()
        // online with offline mode on: the fetched config is stored for later offline starts
        host.cyriVia.create("on", server, WebViewEngineOptions(useOfflineMode = true))
        host.await("created:on")
        // Marks the default network inactive, so the creates that follow take the offline path.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)

        host.cyriVia.create("none", server.copy(appId = "no.stored.config"), WebViewEngineOptions(useOfflineMode = true))
        // Offline, an appId with no stored config reports O1001.
        host.await("error:none:error_O1001")

        host.cyriVia.create("off", server, WebViewEngineOptions(useOfflineMode = true))
        // With a stored config, an offline create first shows the offline_alert dialog and holds
        // back its created event until the positive button is clicked.
        assertTrue(TestHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.offline_alert), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse("created:off" in host.events)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.await("created:off")
        val options = host.cyriVia.getCurrentEngineOptions("off")!!
        // The options come from the config stored by the earlier online create.
        assertEquals("com.norronia.hfmfg", options.serverConfig?.appId)
        assertTrue(options.isWebsquare)
    }

    @Test
    fun resetClearsOneAppIdsRowsWorkerValuesAndFolders() = runBlocking {
        val cyriVia = host().cyriVia
        val db = cyriVia.database
        val codeCache = ContextCompat.getCodeCacheDir(app)
        // These are app1's folders in the code cache and external files dirs plus folders in the
        // cache and external cache; all of them must go, while app2's code cache folder must
        // survive.
        val folders = listOf(File(codeCache, "app1/a"), File(app.getExternalFilesDir(null), "app1/b"), File(app.cacheDir, "c"), File(app.externalCacheDir, "d"))
        (folders + File(codeCache, "app2/a")).forEach { it.mkdirs() }
        for (appId in listOf("app1", "app2")) {
            db.localResourceDao().insert(LocalResourceEntity("$appId.js", "h", "/ctx", appId, "http://s"))
            db.refreshHashDao().insert(RefreshHashEntity("$appId.js", "h", appId, "http://s"))
            db.userResourceDao().insert(listOf(UserResourceEntity("/r", "/$appId/u.js", "h", 0, appId, "http://s")))
            // Saves v1 as the ENGINE_VERSION entry for each appId, starting from the map already
            // stored.
            cyriVia.dataStoreRepo.run { saveWorkerData(PreferenceKeys.ENGINE_VERSION, getWorkerStoredDataMap(PreferenceKeys.ENGINE_VERSION), "v1", appId) }
        }
        // The served list is loaded from the table, so reset must also prune this in-memory copy.
        CyriViaData.userResourceList = db.userResourceDao().getAll()

        // reset answers true once app1's data is cleared.
        assertTrue(cyriVia.reset("app1"))

        assertEquals(listOf("app2.js"), db.localResourceDao().getAllFilePath())
        assertTrue(db.refreshHashDao().getAllAsc("app1").isEmpty())
        assertEquals(listOf("app2"), db.userResourceDao().getAll().map { it.appId })
        // what is served: app1's user resources are no longer among them
        assertEquals(listOf("app2"), CyriViaData.userResourceList!!.map { it.appId })
        // A cleared entry reads back as an empty string.
        assertEquals("", cyriVia.dataStoreRepo.getWorkerStoredData(PreferenceKeys.ENGINE_VERSION, "app1"))
        assertEquals("v1", cyriVia.dataStoreRepo.getWorkerStoredData(PreferenceKeys.ENGINE_VERSION, "app2"))
        // Only app1's folders and the shared cache folders are gone.
        folders.forEach { assertFalse(it.path, it.exists()) }
        assertTrue(File(codeCache, "app2/a").exists())
    }

    @Test
    fun userResourcesAreStoredAndServed() {
        val host = host()
        val appId = "com.norronia.hfmfg"
        // Only the LOCAL resource has a file, under the code cache in a folder named for its
        // appId.
        val file = File(ContextCompat.getCodeCacheDir(app), "$appId/res/a.js").apply { parentFile!!.mkdirs(); writeText("var a = 1;") }
        val stored = runBlocking {
            host.cyriVia.setUserResources(listOf(
                UserResourceModel("/res/a.js", UserResourceRequestType.LOCAL, appId, "http://s"),
                UserResourceModel("/res/b.js", UserResourceRequestType.REMOTE, appId, "http://s"),
                UserResourceModel("/res/c.js", UserResourceRequestType.REMOTE, "other.app", "http://s")
            ))
        }
        assertTrue(stored)
        val list = CyriViaData.userResourceList!!.sortedBy { it.path }
        // Each stored path is the request path prefixed with its appId folder, for both request
        // types and both apps.
        assertEquals(listOf("/$appId/res/a.js", "/$appId/res/b.js", "/other.app/res/c.js"), list.map { it.path })
        // Only the LOCAL entry gets the SHA-1 of its file's bytes; REMOTE entries keep an empty
        // hash.
        assertEquals(listOf(CryptoHelper.HASH.sha1(file.readBytes()), "", ""), list.map { it.hash })
        // absolutePath holds the canonical path of the local file.
        assertEquals(file.canonicalPath, list[0].absolutePath)

        // the page's web view, behind the licence check: begun at the check's own continuation
        host.cyriVia.create("t", host.stubServer())
        host.await("created:t")
        host.cyriVia.start("t")
        host.await("started:t")
        val options = host.cyriVia.getCurrentEngineOptions("t")!!
        // onConfigReady is called by hand on a new WebViewCreateCallback, with null as its last
        // argument.
        WebViewCreateCallback(host.cyriVia, options, null).onConfigReady("t")
        host.await("webView:t")
        val webView = host.webView!!
        // A minimal GET for /res/a.js on the stub's host and port that is not for the main frame.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:${TestHost.PORT}/res/a.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
        // The client intercepts the request and serves the local file's text.
        assertEquals("var a = 1;", response!!.data.reader().readText())
    }
}
