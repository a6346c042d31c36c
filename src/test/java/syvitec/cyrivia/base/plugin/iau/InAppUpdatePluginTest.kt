/*
 * Drives InAppUpdatePlugin through PluginPage: isOffline and offlineCheck, refresh checks against
 * a local server started over a temporary copy of stubs/server/data, and the server select screen.
 * Dialogs are found through ShadowDialog. newDialog waits for a showing dialog other than the one
 * seen before the call, so an earlier dialog cannot satisfy a check.
 */
package syvitec.cyrivia.base.plugin.iau

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norronia.hfmfg.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.view.serverselect.WMSelectServerActivity
import testutil.PluginPage
import testutil.TestHost
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class InAppUpdatePluginTest {

    private fun newDialog(old: Any?): AlertDialog {
        // check throws IllegalStateException if no showing AlertDialog other than old appears
        // within the 5_000 limit.
        check(TestHost.idleUntil(5_000) { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== old && it.isShowing } })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Searches the view tree depth first for a TextView whose text equals text exactly.
     */
    private fun View.hasText(text: String): Boolean =
        (this is TextView && this.text.toString() == text) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) })

    @Test
    fun isOfflineThenOfflineCheckAnswersAndShowsTheOfflineDialog() {
        val page = PluginPage.launch()
        val offline = page.call("InAppUpdatePlugin", "isOffline")
        assertEquals(1000, offline.getInt("statusCode"))
        // isOffline comes back as the string "false", not as a boolean.
        assertEquals("false", offline.getJSONObject("data").getString("isOffline"))

        val old = ShadowDialog.getLatestDialog()
        assertEquals(1000, page.call("InAppUpdatePlugin", "offlineCheck", "{}").getInt("statusCode"))
        assertEquals(page.activity.getString(R.string.offline_alert), newDialog(old).message())
    }

    /** A stub server of the test's own on [port], over a copy of the data folder that [body] may change. */
    private fun withServer(name: String, port: Int, body: (data: File, server: ServerData) -> Unit) {
        val data = Files.createTempDirectory("stub-data").toFile()
        // Copying lets a test edit server files without changing stubs/server/data itself.
        File("stubs/server/data").copyRecursively(data)
        val stub = TestHost.startStub(port, data)
        try {
            body(data, ServerData(name, "com.norronia.hfmfg", "http://127.0.0.1:$port", "cyrivia-app"))
        } finally {
            // finally stops the server even when body fails; startStub may return null, hence the
            // ?.
            stub?.destroy()
        }
    }

    @Test
    fun checkRefreshUpdateAnswersWhetherFilesCameWithProgressAndRestart() = withServer("refresh", 18391) { data, server ->
        val page = PluginPage.launch(server)
        // start has fetched everything: nothing new
        val none = page.call("InAppUpdatePlugin", "checkRefreshUpdate", "{}", 30_000)
        // Result 0: the launch already fetched every file, so this check finds nothing new.
        assertEquals(0, none.getJSONObject("data").getInt("result"))

        // Changing app.css on the server gives it new content, so the next check has a file to
        // fetch and answers with result 1.
        File(data, "cyrivia-app/refresh/css/app.css").appendText("\nbody { margin: 1px; }\n")
        val old = ShadowDialog.getLatestDialog()
        // exec returns the call id at once, and answer then waits up to 30_000 for the reply while
        // the progress and restart options show their screens.
        val id = page.exec("InAppUpdatePlugin", "checkRefreshUpdate", """{"progress":true,"restart":true}""")
        val updated = page.answer(id, 30_000)!!
        assertEquals(1000, updated.getInt("statusCode"))
        assertEquals(1, updated.getJSONObject("data").getInt("result"))
        assertTrue(page.activity.window.decorView.hasText(page.activity.getString(R.string.checkRefreshUpdate_progress)))
        assertEquals(page.activity.getString(R.string.checkRefreshUpdate_restart), newDialog(old).message())
    }

    @Test
    fun checkRefreshUpdateWithThePolicyOffIs1901() = withServer("nopolicy", 18392) { data, server ->
        val config = File(data, "cyrivia-app/config/com.norronia.hfmfg.json")
        // Turns refreshUpdatePolicy off in the app's config before the launch reads it, and the
        // check then answers 1901.
        config.writeText(config.readText().replace("\"refreshUpdatePolicy\": true", "\"refreshUpdatePolicy\": false"))
        val page = PluginPage.launch(server)
        assertEquals(1901, page.call("InAppUpdatePlugin", "checkRefreshUpdate", "{}", 30_000).getInt("statusCode"))
    }

    @Test
    fun showServerSelectOpensTheServerSelectScreen() {
        val page = PluginPage.launch()
        page.exec("InAppUpdatePlugin", "showServerSelect")
        // The condition is never true, so this idles for the whole 2_000 limit, giving the plugin
        // time to start the activity.
        TestHost.idleUntil(2_000) { false }
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(WMSelectServerActivity::class.java.name, intent.component!!.className)
        // getSerializableExtra(String) is deprecated on newer API levels; the suppression covers
        // only this declaration.
        @Suppress("DEPRECATION")
        val groups = intent.getSerializableExtra("serverGroup") as List<*>
        assertEquals(page.activity.cyriVia.getServerGroupFromConfig(), groups.map { it as ServerGroup })
    }
}
