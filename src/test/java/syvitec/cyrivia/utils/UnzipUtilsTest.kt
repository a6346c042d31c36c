/*
 * Checks that UnzipUtils writes zip entries only inside the target folder, and that it creates the
 * folders an entry needs. Zips are built in memory. unzipStream reports by its Boolean result.
 * workerUnzipResource reports through a success callback with the recorded files and a failure
 * callback. Both are run inside runBlocking.
 */
package syvitec.cyrivia.utils

import app.update.UpdateTaskType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UnzipUtilsTest {

    /**
     * Each entry holds its own name as content, so reading a file back shows which entry landed
     * there.
     */
    private fun zip(vararg names: String): BufferedInputStream {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos -> names.forEach { zos.putNextEntry(ZipEntry(it)); zos.write(it.toByteArray()); zos.closeEntry() } }
        return BufferedInputStream(out.toByteArray().inputStream())
    }

    @Test
    fun entriesOutsideTheTargetAreRefused() = runBlocking {
        // the update steps unzip server and asset zips into the storage path: nothing may land beside it
        val root = Files.createTempDirectory("unzip").toFile()
        val out = File(root, "out")
        assertTrue(UnzipUtils.unzipStream("test", zip("a/ok.txt"), out.path))
        assertEquals("a/ok.txt", File(out, "a/ok.txt").readText())
        // A plain parent reference is refused, and the call returns false.
        assertFalse(UnzipUtils.unzipStream("test", zip("../evil.txt"), out.path))
        // The target is a sibling of out2, whose name starts with "out", so a check that only
        // compares name prefixes would let this entry through.
        assertFalse(UnzipUtils.unzipStream("test", zip("../out2/evil.txt"), out.path))

        // the copy steps' unzip (hashes recorded) refuses the same way, through its failure callback
        var failed: Throwable? = null
        var recorded: List<String>? = null
        UnzipUtils.workerUnzipResource(UpdateTaskType.COPY_ASSET, zip("../evil.txt"), out.path, { recorded = it.map { m -> m.fileName } }, { failed = it })
        assertTrue(failed is SecurityException)
        // The success callback is never called for a refused zip, so recorded stays null rather
        // than empty.
        assertEquals(null, recorded)
        assertFalse(File(root, "evil.txt").exists())
        assertFalse(File(root, "out2/evil.txt").exists())
    }

    @Test
    fun anEngineZipMakesTheFoldersItsFilesLieIn() = runBlocking {
        // no entries of their own for websquare/ or websquare/engine/
        val out = Files.createTempDirectory("engine").toFile()
        var failed: Throwable? = null
        // The zip has only the file entry, so both of its parent folders must be made by the unzip
        // itself.
        UnzipUtils.workerUnzipResource(UpdateTaskType.WEBSQUARE_ENGINE_UPDATE, zip("websquare/engine/a.js"), out.path, {}, { failed = it })
        assertEquals(null, failed)
        assertEquals("websquare/engine/a.js", File(out, "websquare/engine/a.js").readText())
    }
}
