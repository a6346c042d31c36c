/*
 * Checks that activity lifecycle events reach the web view, a probe plugin, and native plugin
 * workers queued in CyriViaConfig.nativePluginWorkerArr. StageWorker records each stage in one
 * shared synchronized list and completes its future so the work ends. The test launches behind the
 * licence check. It then drives pause, stop, start, resume and destroy through the activity
 * controller and compares what each party saw. restore puts the shared configuration and licence
 * state back after every test.
 */
package lifecycle

import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.task.NativePluginBaseWorker
import testutil.BehindLicence
import testutil.ProbePlugin
import testutil.TestHost
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WMActivityLifecycleObserverTest {

    /** A native plugin worker: notes the stage it was started for. */
    class StageWorker(context: Context, params: WorkerParameters) : NativePluginBaseWorker(context, params) {
        /**
         * completer is used with ?. so a stage is still noted when no completer is set.
         */
        private fun note(stage: String) {
            stages += stage
            completer?.set(Result.success())
        }
        override fun onCreate() = note("create")
        override fun onResume() = note("resume")
        override fun onPause() = note("pause")
        override fun onDestroy() = note("destroy")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = note("result")

        companion object {
            // The list is kept in the companion so every StageWorker instance writes to one list;
            // it is synchronized since workers may note stages from other threads.
            val stages: MutableList<String> = Collections.synchronizedList(mutableListOf())
        }
    }

    @After
    fun restore() {
        CyriViaConfig.nativePluginWorkerArr.clear()
        // keepRunning goes back to true because the test sets it to false.
        CyriViaData.keepRunning = true
        BehindLicence.reset()
    }

    @Test
    fun lifecycleReachesTheWebViewItsPluginsAndTheWorkersOfEachStage() {
        StageWorker.stages.clear()
        CyriViaConfig.nativePluginWorkerArr.add(OneTimeWorkRequest.Builder(StageWorker::class.java))
        val probe = ProbePlugin()
        val controller = BehindLicence.launch(probe.entry())
        val webView = shadowOf(controller.get().webView!!)
        // the observer joins a resumed activity: it catches up with create, start and resume
        assertTrue(TestHost.idleUntil { StageWorker.stages.containsAll(listOf("create", "resume")) })
        assertEquals(listOf("start", "resume true"), probe.events)

        // With keepRunning false, the probe's later pause and resume carry false, while the first
        // resume carried true.
        CyriViaData.keepRunning = false
        controller.pause()
        assertTrue(TestHost.idleUntil { "pause" in StageWorker.stages })
        assertTrue(webView.wasOnPauseCalled())
        // Restarting through stop, start and resume must reach the web view's onResume.
        controller.stop().start().resume()
        assertTrue(webView.wasOnResumeCalled())
        assertEquals(listOf("start", "resume true", "pause false", "stop", "start", "resume false"), probe.events)

        controller.pause().stop().destroy()
        assertEquals("destroy", probe.events.last())
        assertTrue(webView.wasDestroyCalled())
        // Destroying the activity also removes its web view from CyriViaData.webViewList.
        assertTrue(CyriViaData.webViewList.isEmpty())
    }
}
