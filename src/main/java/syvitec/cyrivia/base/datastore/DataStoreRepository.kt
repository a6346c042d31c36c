package syvitec.cyrivia.base.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreRepository(private val dataStore: DataStore<Preferences>) {

    companion object {
        private val TAG : String = DataStoreRepository::class.java.simpleName
    }

    private val gson = Gson()

    private fun toJson(value: Map<String, String>) : String {
        return gson.toJson(value)
    }

    suspend fun clearDataStore() {
        dataStore.edit { it.clear() }
    }

    // Get data by key from DataStore
    suspend fun <T> getData(key: Preferences.Key<T>, default: T): T {
        val flow: Flow<T> = dataStore.data
            .catch {
                // Read errors fall back to empty preferences
                if (it is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw it
                }
            }
            .map { preferences ->
                preferences[key] ?: default
            }
        // Takes only the current snapshot; the flow is not kept collecting after the first value.
        return flow.first()
    }

    // Get worker data by app id from DataStore
    suspend fun getWorkerStoredData(key: Preferences.Key<String>, appId: String) : String {
        // An app id with no stored entry reads as an empty string.
        return getWorkerStoredDataMap(key)[appId] ?: ""
    }

    // Get worker data map from DataStore
    suspend fun getWorkerStoredDataMap(key: Preferences.Key<String>) : MutableMap<String, String> {
        try {
            val value = getData(key, "")
            return if (value.isNotEmpty()) { gson.fromJson(value, Map::class.java) as MutableMap<String, String> }
            else { LinkedHashMap() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
        }
        // Unreadable JSON or any other read failure yields an empty map instead of an exception;
        // a cancellation of the caller is passed on.
        return LinkedHashMap()
    }

    // Remove data by key from DataStore
    suspend fun <T> removeData(key: Preferences.Key<T>) {
        dataStore.edit { it.remove(key) }
    }

    /**
     * The caller's map is changed in place and written back whole, so entries for other app ids
     * survive only if they are in it.
     */
    suspend fun saveWorkerData(key: Preferences.Key<String>, map: MutableMap<String, String>, data: String, appId: String) {
        map[appId] = data
        setData(key, toJson(map))

    }

    // Set data by key to DataStore
    suspend fun <T> setData(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }
}
