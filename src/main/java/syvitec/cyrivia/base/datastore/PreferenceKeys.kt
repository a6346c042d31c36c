/*
 * Declares the typed keys for reading and writing values in a Preferences DataStore. Each stored
 * value is found by its key's name string, so changing a string leaves values saved under the old
 * name unreachable.
 */
package syvitec.cyrivia.base.datastore

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/* -------------------------------------
 * Preference Store
 * * ------------------------------------*/

object PreferenceKeys {
    @JvmStatic
    val APP_VERSION = stringPreferencesKey("appVersion")
    @JvmStatic
    val ENGINE_VERSION = stringPreferencesKey("engineVersion")
    @JvmStatic
    val ENGINE_SP_VERSION = stringPreferencesKey("engineServicePackVersion")
    @JvmStatic
    val CUSTOM_UPDATE_E_TAG = stringPreferencesKey("customUpdateEtag")
    @JvmStatic
    val LOCAL_RESOURCE_HASH = stringPreferencesKey("localResourceHash")
    @JvmStatic
    val ASSET_ZIP_CHECK_SUM = stringPreferencesKey("assetZipCheckSum")
    @JvmStatic
    val REFRESH_TABLE_HASH = stringPreferencesKey("refreshTableHash")

    /**
     * The only key typed Int; every other key here stores a String.
     */
    @JvmStatic
    val KEY_REFRESH_UPDATE_WORKER_RESULT =
        intPreferencesKey("refreshUpdateWorkerResult")

    @JvmStatic
    val SERVER_LIST_INFO = stringPreferencesKey("server_list_info")
    @JvmStatic
    val MATRIX_SERVER_CONFIG = stringPreferencesKey("w_matrix_server_config")
}
