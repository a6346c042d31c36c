/*
 * Drives the JavaScript bridge end to end. An activity is launched with a probe plugin, and the
 * page side is reached through the interface the WebView exposes as cyriviaNative. Each call made
 * through exec must reach the named plugin and action. Each answer is checked as the exact
 * callbackFromNative script the native side evaluates, carrying a status code, a keep flag and a
 * JSON message. A second test sends permission requests and activity results through the core, and
 * expects them in the events of the plugin that asked.
 */
package syvitec.cyrivia.view.core

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import syvitec.cyrivia.view.core.engine.SystemExposedJsApi
import testutil.BehindLicence
import testutil.ProbePlugin
import testutil.TestHost

@RunWith(RobolectricTestRunner::class)
class PluginBridgeTest {
    @After
    fun reset() = BehindLicence.reset()


    /**
     * Builds the exact script expected for one answer, from the callback id, the constant 0, the
     * keep flag and the message JSON. For example, answer("P1", false, "{}") gives
     * window.cyriviaCore && cyriviaCore.callbackFromNative("P1", 0, false, {});.
     */
    private fun answer(callbackId: String, keep: Boolean, message: String) =
        "window.cyriviaCore && cyriviaCore.callbackFromNative(\"$callbackId\", 0, $keep, $message);"

    @Test
    fun pageCallsReachPluginsAndAnswersFollowTheCallbackRules() {
        val probe = ProbePlugin()
        val activity = BehindLicence.launch(probe.entry()).get()
        val page = shadowOf(activity.webView!!)
        val native = page.getJavascriptInterface("cyriviaNative") as SystemExposedJsApi

        // the page calls on a WebView thread; the plugin runs on the UI thread
        Thread { native.exec("SamplePlugin", "echo", "SamplePlugin1", "hello") }.apply { start(); join() }
        // Idling the main looper runs the plugin work handed over from the other thread, so the
        // toast and the answer exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // Echo answers status 1000 with an empty data string and keep false.
        assertEquals(answer("SamplePlugin1", false, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":\"\"}"), page.lastEvaluatedJavascript)

        // An unknown service answers status 1500 with the missing class name, while an unknown
        // action (below) answers 2000.
        native.exec("NoSuchPlugin", "echo", "NoSuchPlugin2", "")
        assertEquals(answer("NoSuchPlugin2", false,
            "{\"statusCode\":1500,\"msg\":\"fail\",\"data\":{\"errorMsg\":\"Class not found: NoSuchPlugin\"}}"), page.lastEvaluatedJavascript)

        // an action the plugin does not take
        native.exec("Probe", "other", "Probe3", "")
        assertEquals(answer("Probe3", false,
            "{\"statusCode\":2000,\"msg\":\"fail\",\"data\":{\"errorMsg\":\"Action is not defined.\"}}"), page.lastEvaluatedJavascript)

        // The keep action leaves the context open, so each success(x, true) answers with keep
        // true. Data goes out as JSON: strings are quoted, and both object and byte arrays become
        // JSON arrays of their elements.
        native.exec("Probe", "keep", "Probe4", "")
        val context = probe.context!!
        context.success("one", true)
        assertEquals(answer("Probe4", true, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":\"one\"}"), page.lastEvaluatedJavascript)
        context.success("two", true)
        assertEquals(answer("Probe4", true, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":\"two\"}"), page.lastEvaluatedJavascript)
        context.success(arrayOf("a", "b"), true)
        assertEquals(answer("Probe4", true, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":[\"a\",\"b\"]}"), page.lastEvaluatedJavascript)
        context.success(byteArrayOf(1, 2), true)
        assertEquals(answer("Probe4", true, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":[1,2]}"), page.lastEvaluatedJavascript)
        // success without the flag sends keep false and closes the context.
        context.success("last")
        val last = answer("Probe4", false, "{\"statusCode\":1000,\"msg\":\"success\",\"data\":\"last\"}")
        assertEquals(last, page.lastEvaluatedJavascript)
        // Once the context is finished, a later error evaluates nothing new, so the closing answer
        // stays the last script.
        context.error(CallbackStatus.TIME_OUT)
        assertEquals(last, page.lastEvaluatedJavascript)
        assertTrue(context.isFinished())

        // the engine's messages reach the host: "exit" closes the app
        native.exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionAnswersAndActivityResultsComeBackToThePluginThatAsked() {
        val probe = ProbePlugin()
        val activity = BehindLicence.launch(probe.entry()).get()

        // the user has granted it already: the launcher answers at once (while the app's own launch-time
        // requests are unanswered, Android would answer any new request with nothing)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Request code 7 must come back in the probe's event, together with the per-permission
        // grant result.
        probe.cyriviaCore.requestPermissions(probe, 7, arrayOf(Manifest.permission.CAMERA))
        assertTrue(TestHost.idleUntil { probe.events.any { it.startsWith("permissions") } })
        assertEquals("permissions 7 {${Manifest.permission.CAMERA}=true}", probe.events.last())

        probe.cyriviaCore.startActivityForResult(probe, Intent(Intent.ACTION_PICK), 41)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        // The result is delivered for the started intent, and the probe must see request code 41,
        // RESULT_OK and the returned intent's action.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent("picked"))
        assertTrue(TestHost.idleUntil { probe.events.any { it.startsWith("result") } })
        assertEquals("result 41 ${Activity.RESULT_OK} picked", probe.events.last())
    }
}
