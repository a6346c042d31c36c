/*
 * Checks that DataStoreRepository keeps a per-appId map under one preference key: each save merges
 * one appId's value into the map read just before it, so values saved for other appIds survive.
 */
package syvitec.cyrivia.base.datastore

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreRepositoryTest {

    @Test
    fun workerMapsKeepOtherAppIdsValues() = runBlocking {
        val repo = DataStoreRepository(RuntimeEnvironment.getApplication().cyriViaDataStore)
        val key = PreferenceKeys.ENGINE_VERSION
        repo.saveWorkerData(key, repo.getWorkerStoredDataMap(key), "1.0", "app1")
        repo.saveWorkerData(key, repo.getWorkerStoredDataMap(key), "2.0", "app2")
        assertEquals(mapOf("app1" to "1.0", "app2" to "2.0"), repo.getWorkerStoredDataMap(key))

        // a reset of one appId (as CyriVia.reset does) leaves the others
        repo.saveWorkerData(key, repo.getWorkerStoredDataMap(key), "", "app1")
        assertEquals("", repo.getWorkerStoredData(key, "app1"))
        assertEquals("2.0", repo.getWorkerStoredData(key, "app2"))
        // An appId that was never saved reads back as the same empty string as one that was reset.
        assertEquals("", repo.getWorkerStoredData(key, "unknown"))
    }
}
