package testutil

import android.provider.Settings
import android.webkit.WebView
import com.norronia.hfmfg.view.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syvitec.cyrivia.WebViewCreateCallback
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.view.core.engine.SystemExposedJsApi

/**
 * The page's part in plugin tests. [launch] starts MainActivity against the stub server until the
 * licence check refuses (its error dialog), then builds the web view (the one the activity shows) at
 * the check's own continuation, WebViewCreateCallback.onConfigReady. [exec] calls the bridge's
 * @JavascriptInterface entry as the page's script does; [answer] reads the
 * cyriviaCore.callbackFromNative call that reached the page.
 */
class PluginPage private constructor(val activity: MainActivity, tag: String) {
    val webView: WebView
    private val api: SystemExposedJsApi
    private var next = 0

    init {
        val options = checkNotNull(activity.cyriVia.getCurrentEngineOptions(tag)) { activity.viewModel.dialogState.message }
        WebViewCreateCallback(activity.cyriVia, options, null).onConfigReady("")
        check(TestHost.idleUntil { activity.webView != null }) { "no web view" }
        webView = activity.webView!!
        api = shadowOf(webView).getJavascriptInterface(SystemExposedJsApi.NAME) as SystemExposedJsApi
    }

    /** Calls service.action from the page; returns the callback id. */
    fun exec(service: String, action: String, args: String = ""): String {
        val id = "cb${++next}"
        api.exec(service, action, id, args)
        return id
    }

    /** The answer to [id] that reached the page ({statusCode, msg, data}), or null. */
    fun answer(id: String, millis: Long = 15_000): JSONObject? {
        val head = "cyriviaCore.callbackFromNative(" + JSONObject.quote(id) + ", 0, "
        TestHost.idleUntil(millis) { shadowOf(webView).lastEvaluatedJavascript?.contains(head) == true }
        val js = shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.contains(head) } ?: return null
        return JSONObject(js.substringAfter(head).substringAfter(", ").removeSuffix(");"))
    }

    fun call(service: String, action: String, args: String = "", millis: Long = 15_000): JSONObject =
        answer(exec(service, action, args), millis) ?: throw AssertionError("no answer to $service.$action")

    companion object {
        const val ANDROID_ID = "5f3a9c21e07b4d68"

        fun launch(server: ServerData? = null): PluginPage {
            TestHost.startStub()
            TestHost.initProviders()
            // the device's ANDROID_ID, which Robolectric leaves unset
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            check(TestHost.idleUntil(60_000) { activity.viewModel.isDialogVisible }) { "licence check not reached" }
            if (server == null) {
                return PluginPage(activity, activity.cyriVia.getServerGroupFromConfig()!!.flatMap { it.serverList }.first().name)
            }
            // another server instead: create, start, licence refused, then its web view
            activity.cyriVia.create(server.name, server)
            check(TestHost.idleUntil(60_000) { activity.viewModel.dialogState.message.contains("(${server.name} - ") })
            return PluginPage(activity, server.name)
        }
    }
}
