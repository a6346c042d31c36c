/*
 * Runs MainActivity under Robolectric against a stub server started before each test and checks
 * the start flow end to end: the splash screen and the licence error dialog, the app state as the
 * web view and page load, push tokens and notification taps reaching the page, and the permission
 * requests. A custom shadow records every script the web view evaluates, and the tests take the
 * page's bridge object from the shadow to make calls the way the page would. Because the licence
 * check refuses, most tests create the web view by calling the check's success callback
 * themselves. Every launched activity is destroyed after each test.
 */
package com.norronia.hfmfg.view

import android.Manifest
import android.app.NotificationManager
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.norronia.hfmfg.push.firebase.FcmMessagingService
import config.AppConfig
import matrix.AppState
import messaging.MessagingService
import notification.NotificationPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import syvitec.cyrivia.WebViewCreateCallback
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.view.core.engine.SystemExposedJsApi
import syvitec.cyrivia.view.webview.WMBridge
import testutil.TestHost

/** Keeps every script a WebView evaluates (Robolectric keeps only the last). */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * The list keeps growing for the life of the WebView, so tests clear it when they want to look
     * only at later scripts.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling through keeps Robolectric's own record of the last script as well.
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class MainActivityTest {

    /**
     * The tag under which the stub server's engine options are stored. It also ends the licence
     * error text, as in "(Stub server - error_W1004)".
     */
    private val tag = "Stub server"
    /**
     * Each read takes the result of FirebaseMessaging's current token task, and the tests compare
     * the token saved by the app against it.
     */
    private val token: String get() = FirebaseMessaging.getInstance().token.result

    @Before
    fun host() {
        TestHost.initProviders()
        // Started before each launch, so the configuration and licence requests the activity makes
        // have a server to reach.
        TestHost.startStub()
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Destroys what was launched: the SDK's lists of engine options and web views are process-wide. */
    @After
    fun close() {
        // Only controllers that are not yet destroyed are taken down, in pause, stop, destroy
        // order. A test that already called close() has left its activities destroyed, so they are
        // skipped here.
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // no frame may stay pending: the next test's reset drops it and Compose's dispatcher would wait for it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so it is on screen
     * when this returns. Each controller is recorded for close().
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** The semantics nodes of every Compose root on screen (the activity's and the dialogs'). */
    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        val roots = mutableListOf<RootForTest>()
        fun walk(v: View) {
            // Compose's root views implement RootForTest, so every Compose hierarchy under the
            // given view is collected.
            if (v is RootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // the next frames: Compose recomposes and shows dialogs on the choreographer's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        walk(activity.window.decorView)
        // Dialogs are windows outside the activity's decor view, so each showing dialog whose
        // context unwraps to this activity is walked too. Dialogs that belong to activities from
        // earlier launches are left out.
        ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) == activity }.forEach { walk(it.window!!.decorView) }
        val all = mutableListOf<SemanticsNode>()
        fun collect(n: SemanticsNode) { all += n; n.children.forEach(::collect) }
        roots.forEach { collect(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    /**
     * Unwraps ContextWrapper layers until an Activity or a plain context is reached; for example,
     * a dialog's themed wrapper around the activity yields the activity.
     */
    private fun owner(context: Context): Context = if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context
    /**
     * Joins all the text parts of a node, and a node without text gives an empty string, so
     * comparisons never see null.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""
    /**
     * The splash counts as shown while any node carries this content description.
     */
    private fun splashShown(activity: MainActivity) = nodes(activity).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Splash Image.") }

    /** The licence check refuses; the web view is then made from the check's own continuation. */
    private fun webViewBehindLicence(activity: MainActivity): WebView {
        // Waiting for the error dialog means the licence check has finished before its success
        // path is called by hand.
        assertTrue(TestHost.idleUntil { activity.viewModel.isDialogVisible })
        // The engine options must already be stored under the tag; if they are not, the failure
        // message is the dialog's text.
        val options = checkNotNull(activity.cyriVia.getCurrentEngineOptions(tag)) { activity.viewModel.dialogState.message }
        // Calling onConfigReady directly runs what a passing licence would, and that creates and
        // attaches the web view.
        WebViewCreateCallback(activity.cyriVia, options, null).onConfigReady("")
        assertTrue(TestHost.idleUntil { activity.webView != null })
        return activity.webView!!
    }

    private fun scripts(view: WebView) = Shadow.extract<ScriptsWebView>(view).scripts
    /**
     * The bridge object registered under the name the page uses. Its exec goes to the plugin
     * manager just as a page call would.
     */
    private fun page(view: WebView) = shadowOf(view).getJavascriptInterface(SystemExposedJsApi.NAME) as SystemExposedJsApi

    @Test
    fun launchShowsLoadingThenLicenceErrorAndOkCloses() {
        val activity = launch().get()
        // Right after launch the state is still Idle and the splash is showing.
        assertEquals(AppState.Idle, activity.viewModel.getAppState())
        assertTrue(splashShown(activity))
        // the dialog's state is written off the main thread: wait until Compose shows it
        assertTrue(TestHost.idleUntil { nodes(activity).any { it.text() == "Error" } })
        val texts = nodes(activity).map { it.text() }
        // The expected text is the SDK's message for this code followed by a reason line. The
        // reason varies, so only the start and the tag suffix are checked.
        val message = ErrorMsg.getErrMsg("error_W1004") + "\nReason = "
        assertTrue(texts.toString(), texts.any { it.startsWith(message) && it.endsWith(" ($tag - error_W1004)") })
        // an empty dismiss text shows no second button
        val buttons = nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // Only one clickable node may exist, and its text must be OK.
        assertEquals(listOf("OK"), buttons.map { it.text() })
        // Clicking OK must hide the dialog and finish the activity.
        buttons[0].config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.viewModel.isDialogVisible)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appStateFollowsWebViewAndPage() {
        val activity = launch().get()
        val view = webViewBehindLicence(activity)
        // Ready: the web view is on screen with its start page, still under the loading screen
        assertEquals(AppState.Ready, activity.viewModel.getAppState())
        assertTrue(view.isAttachedToWindow)
        assertTrue(shadowOf(view).lastLoadedUrl != null)
        assertTrue(splashShown(activity))
        (shadowOf(view).getJavascriptInterface("cyriviaBridge") as WMBridge).dismissLoadingLayout()
        // Calling dismissLoadingLayout as the page would moves the state to Loaded and removes the
        // splash.
        assertTrue(TestHost.idleUntil { activity.viewModel.getAppState() == AppState.Loaded })
        assertFalse(splashShown(activity))
    }

    @Test
    fun pushTokenMessagesAndTapsReachThePage() {
        // Emptying the stored token makes the wait below end only once the launch has fetched and
        // saved a token again.
        MessagingService.TokenStore.save("")
        val controller = launch()
        val activity = controller.get()
        assertTrue(TestHost.idleUntil { MessagingService.TokenStore.token() == token })
        val view = webViewBehindLicence(activity)
        page(view).exec("FCMPlugin", "getToken", "fcm1", "")
        // The answer script must carry the quoted callback id and the token, in the form
        // sendPluginResult builds.
        assertTrue(TestHost.idleUntil { scripts(view).any { it.contains("\"fcm1\"") && it.contains(token) } })

        val service = Robolectric.setupService(FcmMessagingService::class.java)
        service.onNewToken("refreshed-1")
        // A refreshed token must be both saved and passed to the page as an onTokenRefreshReceived
        // script.
        assertTrue(TestHost.idleUntil { scripts(view).contains("javascript: FCMPlugin.onTokenRefreshReceived('refreshed-1');") })
        assertEquals("refreshed-1", MessagingService.TokenStore.token())

        service.onMessageReceived(RemoteMessage(mapOf("title" to "T", "body" to "B")))
        // The first notification is taken before the second is posted, so the tap checked below is
        // the first one's.
        val notice = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.last()
        Thread.sleep(2) // a later millisecond: another notification id
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Storm warning", "body" to "B")))
        // savedIntent is the intent inside the notification's PendingIntent, and its payload extra
        // holds the message data as JSON.
        val tap = shadowOf(notice.contentIntent).savedIntent
        val payload = """{"title":"T","body":"B"}"""
        assertEquals(payload, tap.getStringExtra("payload"))
        val delivered = "javascript: FCMPlugin.onNotificationReceived($payload);"
        // Delivering the tap to the running activity hands the payload to the page at once.
        controller.newIntent(Intent(tap))
        assertTrue(TestHost.idleUntil { scripts(view).contains(delivered) })
        // only a JSON object is handed to the page
        scripts(view).clear()
        controller.newIntent(Intent().putExtra("payload", "[1, 2]"))
        controller.newIntent(Intent().putExtra("payload", "plain'); alert(1); ('"))
        // Idling runs the posted work, so any script these intents caused would already be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(scripts(view).any { it.contains("onNotificationReceived") })
        // The first activity is destroyed before the cold start, so that only one web view
        // remains.
        close()

        // cold start from the tap: the payload waits for the page's registerNotification
        val cold = launch(tap).get()
        val coldView = webViewBehindLicence(cold)
        shadowOf(Looper.getMainLooper()).idle()
        // Before the page calls registerNotification, the payload from the launching intent is
        // held back.
        assertFalse(scripts(coldView).contains(delivered))
        page(coldView).exec("FCMPlugin", "registerNotification", "fcm2", "")
        assertTrue(TestHost.idleUntil { scripts(coldView).contains(delivered) })
    }

    @Test
    fun permissionsAskedAndTheAnswerHandled() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Notification permission is granted first, and the launch request is then expected to
        // hold exactly the required list.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        val required = AppConfig.getRequiredPermissions()
        val asked = shadowOf(activity).lastRequestedPermission
        // The activity's request code for the required permissions; the results below are sent
        // back with the same code.
        assertEquals(1000, asked.requestCode)
        assertEquals(required.toList(), asked.requestedPermissions.toList())

        // all granted: the token is fetched again, asking for the notification permission when missing
        app.grantPermissions(*required)
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MessagingService.TokenStore.save("")
        activity.onRequestPermissionsResult(1000, required, IntArray(required.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(TestHost.idleUntil { MessagingService.TokenStore.token() == token })
        val notification = shadowOf(activity).lastRequestedPermission
        assertEquals(NotificationPermission.NOTIFICATION_PERMISSION_REQUEST_CODE, notification.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notification.requestedPermissions.toList())

        // denied: logged, no token fetched
        CyriViaConfig.loggable = true
        try {
            MessagingService.TokenStore.save("")
            // The second required permission is denied, so the log line must name required[1].
            val results = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
            activity.onRequestPermissionsResult(1000, required, results)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("DeniedPermissions: ${required[1]}") })
            // No token fetch ran, so the stored token stays empty.
            assertEquals("", MessagingService.TokenStore.token())
        } finally {
            CyriViaConfig.loggable = false
        }
    }
}
