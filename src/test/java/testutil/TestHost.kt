package testutil

import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlinx.coroutines.runBlocking
import java.net.Socket

/**
 * The device's and the backend's part in tests: the manifest's providers (WorkManager's initializer),
 * the stub server of stubs/server on 127.0.0.1 (the shipped profile's port), and the main looper.
 */
object TestHost {
    const val PORT = 18080

    fun initProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.norronia.hfmfg.androidx-startup")
    }

    /** Starts the stub server with [dataDir] on [port] unless one already listens there. */
    fun startStub(port: Int = PORT, dataDir: File = File("stubs/server/data")): Process? {
        if (listening(port)) return null
        val process = ProcessBuilder("java", "stubs/server/StubServer.java", port.toString(), dataDir.absolutePath)
            .redirectErrorStream(true).redirectOutput(File("target/stub-$port.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 20_000
        while (!listening(port) && System.currentTimeMillis() < end) Thread.sleep(100)
        return process
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** Runs the main looper until [done] holds or [millis] pass; background work runs meanwhile. */
    fun idleUntil(millis: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /**
     * Lets what the last test left running settle (work that comes back to the main thread), then runs
     * [block] on the main thread: a DataStore edit queued behind one whose transform waits for the main
     * thread would never end under runBlocking there.
     */
    fun <T> await(block: suspend () -> T): T {
        idleUntil(1_000) { false }
        return runBlocking { block() }
    }
}
