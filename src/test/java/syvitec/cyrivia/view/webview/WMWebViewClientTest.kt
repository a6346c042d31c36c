package syvitec.cyrivia.view.webview

import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.norronia.hfmfg.view.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syvitec.cyrivia.config.WebViewEngineOptions
import syvitec.cyrivia.unmanaged.UserResourceModel
import testutil.BehindLicence
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WMWebViewClientTest {
    @After
    fun reset() = BehindLicence.reset()

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var options: WebViewEngineOptions
    private val server get() = options.realServerUrl!!
    private val served = File("stubs/server/data/cyrivia-app/refresh/index.html")

    private fun launch(fresh: Boolean = true) {
        activity = BehindLicence.launch(fresh = fresh).get()
        webView = activity.webView!!
        options = activity.cyriVia.getCurrentEngineOptions(BehindLicence.TAG)!!
    }

    /** What the WebView asks the client for url, and the answer's body (null: no answer, or an empty one). */
    private fun ask(url: String): WebResourceResponse? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    private fun WebResourceResponse?.text() = this?.data?.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun stored(path: String) = File(options.storagePath, path)

    /** The app's user resources (path to content), set by CyriVia.setUserResources: their files under code_cache/<appId>. */
    private fun userResources(vararg resources: Pair<String, String>): List<File> {
        val files = resources.map { (path, content) ->
            File(ContextCompat.getCodeCacheDir(activity).canonicalPath + "/com.norronia.hfmfg" + path).apply {
                parentFile!!.mkdirs()
                writeText(content)
            }
        }
        val models = resources.map { UserResourceModel(it.first, appId = "com.norronia.hfmfg", serverUrl = server) }
        assertTrue(runBlocking { activity.cyriVia.setUserResources(models) })
        return files
    }

    @Test
    fun eachRouteIsAnsweredFromItsPlace() {
        launch()
        // cyrivia.js: the version, the page half of the bridge, this web view's ids, then the stored file
        val core = javaClass.classLoader!!.getResource("assets/cyrivia.core")!!.readText()
        val cyriviaJs = ask(server + "cyrivia.js").text()!!
        assertTrue(cyriviaJs.startsWith("const cyriviaVersion = \"1.3.7.2\";$core"))
        assertTrue(cyriviaJs.contains("\$h.WebViewID = '${options.webViewId}';\n\$h.WebViewTAG = '${BehindLicence.TAG}';"))
        assertTrue(cyriviaJs.endsWith(stored("cyrivia.js").readText()))
        assertEquals(stored("cyrivia_plugins.js").readText(), ask(server + "cyrivia_plugins.js").text())
        // a plugin script that the bundled zip does not hold is served as it is
        stored("plugins/extra.js").apply { parentFile!!.mkdirs() }.writeText("extra")
        assertEquals("extra", ask(server + "plugins/extra.js").text())
        // the local engine, not the server's; a missing engine file is an empty answer
        stored("websquare/websquare.js").writeText("local engine")
        assertEquals("local engine", ask(server + "websquare/websquare.js").text())
        assertNull(ask(server + "websquare/missing.js")!!.data)
        // a refresh-table file as the refresh update stored it
        assertEquals(served.readText(), ask(server + "index.html").text())
        userResources("/cyrivia-app/user/a.js" to "user")
        assertEquals("user", ask(server + "user/a.js").text())
        File(activity.externalCacheDir, "shot.png").writeText("shot")
        assertEquals("shot", ask("http://127.0.0.1:18080/cache/shot.png").text())
        File(activity.cacheDir, "voice.m4a").writeText("voice")
        assertEquals("voice", ask("http://127.0.0.1:18080/cache/voice.m4a?localMedia=internal").text())
        // servlet and REST calls are left to the WebView, which asks the server
        assertNull(ask(server + "api/list.do"))
        assertNull(ask(server + "api/list"))
        // from a stored page they go to the server, and its error answer reaches the page
        val refused = ask("file:///missing.wq")!!
        assertEquals(404, refused.statusCode)
        assertTrue(refused.text()!!.startsWith("not found"))
        // all remote: everything is left to the WebView
        options.useAllRemote = true
        assertNull(ask(server + "cyrivia.js"))
    }

    @Test
    fun damagedFilesAreRefusedOrFetchedAgain() {
        launch()
        val (good, bad) = userResources("/cyrivia-app/user/good.js" to "good", "/cyrivia-app/user/bad.js" to "bad")
        bad.writeText("altered")
        assertEquals("good", ask(server + "user/good.js").text())
        assertNull(ask(server + "user/bad.js")!!.data)
        assertTrue(good.exists())
        assertFalse(bad.exists())

        stored("index.html").writeText("altered")
        assertEquals(served.readText(), ask(server + "index.html").text())
        assertEquals(served.readText(), stored("index.html").readText())
        // the server lost it: its error answer is not kept as the file
        val kept = served.readBytes()
        stored("index.html").writeText("altered")
        served.delete()
        try {
            assertEquals(404, ask(server + "index.html")!!.statusCode)
        } finally {
            served.writeBytes(kept)
        }
        assertFalse(stored("index.html").exists())
        // a bundled file is laid out again from www_content.zip
        val bridge = stored("cyrivia.js").readText()
        stored("cyrivia.js").writeText("altered")
        assertTrue(ask(server + "cyrivia.js").text()!!.endsWith(bridge))
        assertFalse(activity.viewModel.dialogState.message.contains("-998"))
    }

    @Test
    fun afterResetTheNextStartServesTheBundledContentAgain() {
        launch()
        val bridge = stored("cyrivia.js").readText()
        assertTrue(runBlocking { activity.cyriVia.reset("com.norronia.hfmfg") })
        activity.finish()
        launch(fresh = false)
        assertTrue(ask(server + "cyrivia.js").text()!!.endsWith(bridge))
    }

    @Test
    fun offlineTheServerRoutesAnswerEmpty() {
        launch()
        options.useOfflineMode = true
        shadowOf(activity.applicationContext.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(options.isOffline)
        val local = "file://" + options.storagePath + "/"
        assertNull(ask(local + "api/list.do")!!.data)
        assertTrue(ask(local + "cyrivia.js").text()!!.endsWith(stored("cyrivia.js").readText()))
        assertEquals(stored("index.html").readText(), ask(local + "index.html").text())
        // with no server address, every host is another's: left to the WebView
        options.realServerUrl = ""
        assertNull(ask("https://example.org/a.js"))
    }
}
