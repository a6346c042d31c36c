/*
 * Robolectric tests of the web view that a launched activity builds. The first test checks the
 * single registered model, the client and script interfaces, and the start page load. It then
 * checks the move from AppState.Ready to AppState.Loaded once the page dismisses its loading
 * screen. The second test adds a sub web view through makeWebView and WebViewCreateCallback, then
 * checks that a back press reaches both pages and that a finished tap notifies the main page.
 */
package syvitec.cyrivia

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import matrix.AppState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.view.core.engine.SystemExposedJsApi
import syvitec.cyrivia.view.webview.WMBridge
import syvitec.cyrivia.view.webview.WMWebViewClient
import testutil.BehindLicence
import testutil.TestHost

@RunWith(RobolectricTestRunner::class)
class WebViewCreateCallbackTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so each test's
     * BehindLicence.launch comes after a BehindLicence.reset.
     */
    @After
    fun reset() = BehindLicence.reset()

    /**
     * The backslash keeps Kotlin from reading $h as a template, so the string holds a literal
     * dollar sign; it is compared with the last evaluated script, not the last loaded URL.
     */
    private val TOUCHED = "javascript:\$h.onWebviewTouched();"

    @Test
    fun configReadyBuildsTheWebViewAndThePageDismissesTheLoadingScreen() {
        val activity = BehindLicence.launch().get()
        val webView = activity.webView!!
        // single() throws unless the launch registered exactly one model.
        val model = CyriViaData.webViewList.single()
        assertSame(webView, model.matrixWebView)
        assertEquals(BehindLicence.TAG, model.tag)
        assertFalse(model.isSubWebView)
        assertSame(activity.cyriVia.coreInterface, model.coreInterface)
        assertNotNull(model.matrixAppView.pluginManager)
        val shadow = shadowOf(webView)
        assertTrue(shadow.webViewClient is WMWebViewClient)
        assertTrue(shadow.getJavascriptInterface("cyriviaNative") is SystemExposedJsApi)
        // MainActivity's compose view shows the web view and loads the start page
        assertTrue(TestHost.idleUntil {
            // Each poll runs the paused main looper 20 ms forward, so posted and delayed work gets
            // the chance to load the page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadow.lastLoadedUrl != null
        })
        assertEquals("http://127.0.0.1:18080/cyrivia-app/index.html", shadow.lastLoadedUrl)
        assertSame(AppState.Ready, activity.viewModel.getAppState())

        // the page calls window.cyriviaBridge on a WebView thread
        val bridge = shadow.getJavascriptInterface("cyriviaBridge") as WMBridge
        // Starting and joining a plain thread makes the call finish off the main thread, as a page
        // call would; the state is then polled rather than asserted at once.
        Thread { bridge.dismissLoadingLayout() }.apply { start(); join() }
        assertTrue(TestHost.idleUntil { activity.viewModel.getAppState() === AppState.Loaded })
    }

    @Test
    fun backKeyAndTouchReachEachPage() {
        val activity = BehindLicence.launch().get()
        val main = activity.webView!!
        // a sub web view: makeWebView with a start interface (its own copy of the options), the licence
        // check refused, then its continuation
        var sub: WebView? = null
        val start = object : CyriViaData.StartWebViewInterface {
            override fun onMatrixWebViewCreate(webView: WebView) { sub = webView }
            override fun onError(error: MatrixError) {}
        }
        activity.cyriVia.makeWebView(BehindLicence.TAG, start)
        // Calls the creation continuation directly with the options that makeWebView appended
        // last, which builds the sub web view and hands it to start.
        WebViewCreateCallback(activity.cyriVia, CyriViaData.engineOptionsList.last(), start).onConfigReady("")
        assertTrue(TestHost.idleUntil { sub != null })
        assertTrue(CyriViaData.webViewList.single { it.matrixWebView === sub }.isSubWebView)

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:\$h.onBackKeyPressed();", shadowOf(main).lastLoadedUrl)
        // One back press reaches both pages: the main page gets the call with no argument, the sub
        // page gets it with popup false, and the activity does not finish.
        assertEquals("javascript:\$h.onBackKeyPressed({'popup':false});", shadowOf(sub).lastLoadedUrl)
        assertFalse(activity.isFinishing)

        val now = SystemClock.uptimeMillis()
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // A press alone must not notify the page; only ACTION_UP does, as the next assertion
        // shows.
        assertNotEquals(TOUCHED, shadowOf(main).lastEvaluatedJavascript)
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(TOUCHED, shadowOf(main).lastEvaluatedJavascript)
    }
}
