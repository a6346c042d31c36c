package syvitec.cyrivia.base.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/* -------------------------------------
 * Preference Store
 * * ------------------------------------*/

private const val W_MATRIX_PREFERENCE_NAME = "W_Matrix_Data"
/**
 * These names become the DataStore file names on disk; renaming one starts an empty store and
 * leaves the old data behind.
 */
private const val W_MATRIX_STORAGE_PLUGIN_PREFERENCE_NAME = "StoragePlugin_Data"
private const val W_MATRIX_APP_PLUGIN_PREFERENCE_NAME = "AppPlugin_Data"

/**
 * On first access, SharedPreferencesMigration copies the keys of the named SharedPreferences file
 * into this store and removes them there. Only one DataStore may be active per file name.
 */
val Context.appPluginDatastore: DataStore<Preferences> by preferencesDataStore(
    name = W_MATRIX_APP_PLUGIN_PREFERENCE_NAME,
    produceMigrations = { context ->
        // Since we're migrating from SharedPreferences, add a migration based on the
        // SharedPreferences name
        listOf(SharedPreferencesMigration(context, "appPlugin_pref"))
    }
)

val Context.storagePluginDatastore: DataStore<Preferences> by preferencesDataStore(
    name = W_MATRIX_STORAGE_PLUGIN_PREFERENCE_NAME,
    produceMigrations = { context ->
        // Since we're migrating from SharedPreferences, add a migration based on the
        // SharedPreferences name
        listOf(SharedPreferencesMigration(context, "storagePlugin_pref"))
    }
)

val Context.cyriViaDataStore: DataStore<Preferences> by preferencesDataStore(
    name = W_MATRIX_PREFERENCE_NAME,
    produceMigrations = { context ->
        // Since we're migrating from SharedPreferences, add a migration based on the
        // SharedPreferences name
        listOf(SharedPreferencesMigration(context, "w_matrix_data"))
    }
)
