package com.norronia.hfmfg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.norronia.hfmfg.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.TestHost
import java.io.File
import java.time.Duration

/**
 * The start command's host (not a test): does what the device does for MainActivity under Robolectric,
 * builds it, runs its main looper until the app settles, prints what the screen shows and saves a
 * screenshot to target/start.png. The stub server must be running (build/start.sh starts it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {

    @Test
    fun start() {
        // the device creates the manifest's providers before the app: WorkManager's initializer among them
        TestHost.initProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = activity.viewModel
        val end = System.currentTimeMillis() + 60_000
        while (!model.isDialogVisible && !activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // a few frames, so that Compose shows the dialog's window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("screen: state=${model.getAppState()::class.simpleName}")
        if (model.isDialogVisible) {
            val dialog = model.dialogState
            println("dialog: ${dialog.title}\n${dialog.message}\n[${dialog.confirmText}]")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // the dialog is a window of its own, drawn centred over the activity's
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
