/*
 * Room DAO tests on a fresh in-memory CyriViaDB for each test. Every DAO's rows carry an appId,
 * and the tests check that insertProcess, insertAll and deleteAllByAppId change one appId's rows
 * while another appId's rows stay. The refresh hash DAO also parses a text list of path,hash lines
 * and serves a hash lookup keyed by the path's hashCode. The last test goes through the shared
 * CyriViaDB instance and closes and destroys it afterwards.
 */
package syvitec.cyrivia.base.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syvitec.cyrivia.base.db.entity.AssetZipEntity
import syvitec.cyrivia.base.db.entity.LocalResourceEntity
import syvitec.cyrivia.base.db.entity.RefreshHashEntity
import syvitec.cyrivia.base.db.entity.UserResourceEntity

/**
 * The DAO implementations against the schema CyriViaDB_Impl creates.
 */
@RunWith(RobolectricTestRunner::class)
class CyriViaDaoTest {
    private lateinit var db: CyriViaDB

    @Before
    fun setUp() {
        // The database is in memory, so each test starts empty and nothing is written to the app's
        // database file.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CyriViaDB::class.java).build()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun assetZipInsertQueryDeleteByAppId() = runBlocking {
        val dao = db.assetZipDao()
        dao.insert(arrayListOf(AssetZipEntity("a/index.html", "h1", "/ctx", "app1"), AssetZipEntity("b.js", "h2", "/ctx", "app2")))
        assertEquals(listOf("a/index.html"), dao.getAllByAppId("app1").map { it.filePath })
        assertTrue(dao.isInAssetTable("a/index.html"))
        assertFalse(dao.isInAssetTable("c.js"))
        // insertProcess replaces one appId's rows only
        dao.insertProcess(arrayListOf(AssetZipEntity("c.js", "h3", "/ctx", "app1")), "app1")
        assertEquals(listOf("c.js"), dao.getAllByAppId("app1").map { it.filePath })
        dao.deleteAllByAppId("app1")
        assertEquals(listOf("b.js" to "h2"), dao.getAll().map { it.filePath to it.fileHash })
    }

    @Test
    fun localResourceInsertQueryDeleteByAppId() = runBlocking {
        val dao = db.localResourceDao()
        dao.insert(arrayListOf(LocalResourceEntity("x.js", "h1", "/ctx", "app1", "http://s")))
        dao.insert(LocalResourceEntity("y.js", "h2", "/ctx", "app2", "http://s"))
        assertEquals(setOf("x.js", "y.js"), dao.getAllFilePath().toSet())
        // The same rule holds for local resources: x.js goes and app2's y.js stays.
        dao.insertProcess(arrayListOf(LocalResourceEntity("z.js", "h3", "/ctx", "app1", "http://s")), "app1")
        assertEquals(setOf("y.js", "z.js"), dao.getAllFilePath().toSet())
        dao.deleteAllByAppId("app1")
        assertEquals(listOf("y.js"), dao.getAllFilePath())
    }

    @Test
    fun refreshHashTableParsedQueriedAndDeletedByAppId() = runBlocking {
        val dao = db.refreshHashDao()
        dao.insert(RefreshHashEntity("other.js", "h0", "app2", "http://s"))
        // backslashes become slashes; a line without a comma is skipped
        dao.insertAll("web\\b.js,h2\nweb/a.js,h1\nbad line\n", "app1", "http://s")
        // getAllAsc orders by path, so a.js comes first even though b.js was inserted first.
        assertEquals(listOf("web/a.js" to "h1", "web/b.js" to "h2"), dao.getAllAsc("app1").map { it.filePath to it.hash })

        // The lookup is keyed by each path's Int String.hashCode, so the gets below pass
        // "web/a.js".hashCode() rather than the path itself.
        val set = dao.getRefreshDataSet("app1")
        assertEquals(2, set.size())
        assertEquals("h1", set.get("web/a.js".hashCode()))
        assertEquals("h2", set.get("web/b.js".hashCode()))

        // insertProcess updates an existing path, inserts a new one
        dao.insertProcess(RefreshHashEntity("web/a.js", "h9", "app1", "http://s"))
        dao.insertProcess(RefreshHashEntity("web/c.js", "h3", "app1", "http://s"))
        // The updated path still counts as one row, so adding c.js makes three rows for app1.
        assertEquals("h9", dao.getHash("web/a.js"))
        assertEquals(3, dao.getAllAsc("app1").size)
        dao.delete("web/c.js")
        assertEquals(2, dao.getAllAsc("app1").size)

        dao.deleteAllByAppId("app1")
        assertTrue(dao.getAllAsc("app1").isEmpty())
        assertEquals(listOf("other.js"), dao.getAllAsc("app2").map { it.filePath })
    }

    @Test
    fun userResourceInsertAllReplacesOneAppIdOnly() = runBlocking {
        val dao = db.userResourceDao()
        dao.insert(listOf(UserResourceEntity("/r/", "a.js", "h1", 0, "app1", "s"), UserResourceEntity("/r/", "b.js", "h2", 1, "app2", "s")))
        dao.insertAll("app1", listOf(UserResourceEntity("/r/", "c.js", "h3", 1, "app1", "s")))
        // absolutePath joins the first two fields, so "/r/" and "c.js" give /r/c.js; app1's a.js
        // was replaced, while app2's b.js stays.
        assertEquals(
            setOf("app1 /r/c.js h3 1", "app2 /r/b.js h2 1"),
            dao.getAll().map { "${it.appId} ${it.absolutePath} ${it.hash} ${it.requestType}" }.toSet()
        )
        dao.deleteAllByAppId("app2")
        assertEquals(listOf("c.js"), dao.getAll().map { it.path })
        dao.deleteAll()
        assertTrue(dao.getAll().isEmpty())
    }

    @Test
    fun databaseModuleTakesItsDaosFromTheSharedInstance() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        try {
            // DatabaseModule's DAOs come from the shared CyriViaDB.getInstance database rather
            // than a new one, as the assertSame shows.
            val module = DatabaseModule(context)
            assertSame(CyriViaDB.getInstance(context).assetZipDao(), module.assetZipDao)
            module.assetZipDao.insert(arrayListOf(AssetZipEntity("a.js", "h", "/ctx", "app1")))
            assertTrue(module.assetZipDao.isInAssetTable("a.js"))
        } finally {
            // The shared instance is closed and destroyed in finally, so this runs even when an
            // assertion fails.
            CyriViaDB.getInstance(context).close()
            CyriViaDB.destroyInstance()
        }
    }
}
