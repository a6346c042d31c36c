package lifecycle

import androidx.fragment.app.FragmentActivity

import androidx.lifecycle.Lifecycle

import androidx.lifecycle.LifecycleEventObserver

import androidx.lifecycle.LifecycleOwner

import androidx.lifecycle.lifecycleScope

import syvitec.cyrivia.config.CyriViaData

import syvitec.cyrivia.task.NativePluginBaseWorker

import syvitec.cyrivia.task.NativePluginWorkManager

import syvitec.cyrivia.view.core.CoreInterface

import syvitec.cyrivia.view.core.CoreWebView

import kotlinx.coroutines.launch

class WMActivityLifecycleObserver(
    private val activity: FragmentActivity,
    private val coreWebView: CoreWebView,
    private val coreInterface: CoreInterface,
    private val nativePluginWorkManager: NativePluginWorkManager,
) : LifecycleEventObserver {

    private fun shouldKeepRunning(): Boolean {
        // Keep running when the flag is set or a connection is present
        return CyriViaData.keepRunning || coreInterface.conn != null
    }

    private fun handleCreate() {
        activity.lifecycleScope.launch {
            nativePluginWorkManager.startWorker(
                NativePluginBaseWorker.Companion.LifeCycle.ON_CREATE,
                callback = OnCreateCallback
            )
        }
    }

    private fun handleDestroy() {
        // The worker is only launched here; the teardown below runs without waiting for it.
        activity.lifecycleScope.launch {
            nativePluginWorkManager.startWorker(
                NativePluginBaseWorker.Companion.LifeCycle.ON_DESTROY,
                callback = OnDestroyCallback
            )
        }
        CyriViaData.engineOptionsList.clear()
        CyriViaData.pluginDialogs.forEach { it.dismiss() }
        // Each entry's web view is destroyed and its app view notified before the shared list is
        // emptied.
        CyriViaData.webViewList.forEach {
            it.matrixWebView.destroy()
            it.matrixAppView.handleDestroy()
        }
        CyriViaData.webViewList.clear()
        activity.lifecycle.removeObserver(this)
    }

    private fun handlePause() {
        activity.lifecycleScope.launch {
            nativePluginWorkManager.startWorker(
                NativePluginBaseWorker.Companion.LifeCycle.ON_PAUSE,
                callback = OnPauseCallback
            )
        }
        // A finishing activity skips the web view pause, so the keep-running decision only applies
        // to pauses it may return from.
        if (activity.isFinishing.not()) {
            coreWebView.handlePause(shouldKeepRunning())
        }
    }

    private fun handleResume() {
        activity.lifecycleScope.launch {
            nativePluginWorkManager.startWorker(
                NativePluginBaseWorker.Companion.LifeCycle.ON_RESUME,
                callback = OnResumeCallback
            )
        }
        // This uses the same keep-running decision as pause, read again at resume time.
        coreWebView.handleResume(shouldKeepRunning())
        val currentWindow = activity.window
        // Input focus is restored to the window after resume; this is skipped when the decor view
        // already holds it.
        if (currentWindow.decorView.hasFocus().not()) {
            currentWindow.decorView.requestFocus()
        }
    }

    private fun handleStart() {
        coreWebView.handleStart()
    }

    private fun handleStop() {
        coreWebView.handleStop()
    }

    /**
     * Events without a handler, such as ON_ANY, fall through to a no-op.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> handleCreate()
            Lifecycle.Event.ON_START -> handleStart()
            Lifecycle.Event.ON_RESUME -> handleResume()
            Lifecycle.Event.ON_PAUSE -> handlePause()
            Lifecycle.Event.ON_STOP -> handleStop()
            Lifecycle.Event.ON_DESTROY -> handleDestroy()
            else -> {}
        }
    }

    /**
     * The worker result is ignored; lifecycle handling never depends on success.
     */
    object OnCreateCallback : (success: Boolean) -> Unit {
        override fun invoke(success: Boolean) { }
    }
    object OnDestroyCallback : (success: Boolean) -> Unit {
        override fun invoke(success: Boolean) { }
    }
    object OnPauseCallback : (success: Boolean) -> Unit {
        override fun invoke(success: Boolean) { }
    }
    object OnResumeCallback : (success: Boolean) -> Unit {
        override fun invoke(success: Boolean) { }
    }
}
