/*
 * Drives AppPlugin through a launched PluginPage under Robolectric. Each action is called by
 * service and action name with JSON argument text, and the test checks the statusCode and data of
 * each answer. page.call returns the answer directly. page.exec returns an id instead, and its
 * answer is read with page.answer once a dialog the action opened has been clicked through
 * ShadowDialog. The tests cover the installed-package check with and without the store prompt,
 * argument parse failures, the version report, restart, and the finish prompt that can end the
 * process.
 */
package cyrivia.plugin.app

import android.content.DialogInterface
import android.os.Process
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norronia.hfmfg.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import testutil.PluginPage
import testutil.TestHost

@RunWith(RobolectricTestRunner::class)
class AppPluginTest {

    @Test
    fun checkAppInstalledAnswersAnInstalledAndAMissingPackage() {
        val page = PluginPage.launch()
        // The app's own package counts as installed, so the check answers 1000 without opening any
        // prompt.
        assertEquals(1000, page.call("AppPlugin", "checkAppInstalled", """{"packageName":"com.norronia.hfmfg"}""").getInt("statusCode"))

        val missing = page.call("AppPlugin", "checkAppInstalled", """{"packageName":"com.example.none","gotoStore":false}""")
        assertEquals(2010, missing.getInt("statusCode"))
        assertEquals("App is not installed. (Reason = gotoStore option is false.)", missing.getJSONObject("data").getString("errorMsg"))
        // with gotoStore the prompt names the app
        val store = page.exec("AppPlugin", "checkAppInstalled", """{"packageName":"com.example.none","gotoStore":true,"appName":"Harbour Ferries"}""")
        // exec returns before the prompt exists, so idleUntil polls for up to 2000 ms until the
        // latest dialog is an AlertDialog whose message holds the given appName.
        assertTrue(TestHost.idleUntil(2_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains("Harbour Ferries") == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining the prompt gives the same 2010 as gotoStore false, but it is only delivered
        // after the click.
        assertEquals(2010, page.answer(store)!!.getInt("statusCode"))

        assertEquals(2000, page.call("AppPlugin", "appRestart").getInt("statusCode"))
    }

    @Test
    fun malformedOrEmptyArgumentsAreAnsweredAsParseFailures() {
        val page = PluginPage.launch()
        // Broken JSON, an empty string and the literal text null all answer 1600, for
        // checkAppInstalled and appFinish alike.
        assertEquals(1600, page.call("AppPlugin", "checkAppInstalled", "{packageName").getInt("statusCode"))
        assertEquals(1600, page.call("AppPlugin", "checkAppInstalled", "").getInt("statusCode"))
        assertEquals(1600, page.call("AppPlugin", "appFinish", "null").getInt("statusCode"))
    }

    @Test
    fun appVersionAnswersTheInstalledVersion() {
        val page = PluginPage.launch()
        val info = page.activity.packageManager.getPackageInfo(page.activity.packageName, 0)
        val data = page.call("AppPlugin", "appVersion").getJSONObject("data")
        assertEquals(info.versionName, data.getString("version"))
        // The version code is compared with the text of longVersionCode, so the answer carries it
        // as a string.
        assertEquals(info.longVersionCode.toString(), data.getString("versionCode"))
    }

    @Test
    fun appFinishAsksThenCancelsOrClosesTheApp() {
        val page = PluginPage.launch()
        val cancelled = page.exec("AppPlugin", "appFinish", """{"popup":true,"cancelButton":true}""")
        TestHost.idleUntil(2_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With no message given, the prompt shows the exit_or_not string resource.
        assertEquals(page.activity.getString(R.string.exit_or_not), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button on a prompt with cancelButton answers 2012 and leaves the activity
        // running.
        assertEquals(2012, page.answer(cancelled)!!.getInt("statusCode"))

        val closed = page.exec("AppPlugin", "appFinish", """{"popup":true,"message":"Bye?"}""")
        // The first dialog stays the latest until the new one is shown, so waiting on a different
        // instance avoids reading the old dialog.
        TestHost.idleUntil(2_000) { ShadowDialog.getLatestDialog() !== dialog }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Bye?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button answers 1000 and then finishes the activity and kills the process.
        // ShadowProcess records the kill rather than performing it.
        assertEquals(1000, page.answer(closed)!!.getInt("statusCode"))
        assertTrue(page.activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
