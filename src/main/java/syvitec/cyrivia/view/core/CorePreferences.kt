package syvitec.cyrivia.view.core

import android.os.Bundle
import java.util.Locale

/**
 * Engine settings by name (case-insensitive), from the plugin config and the launching intent's extras.
 */
class CorePreferences {
    private val prefs = HashMap<String, String>(20)
    private var preferencesBundleExtras: Bundle? = null

    fun setPreferencesBundle(extras: Bundle?) {
        preferencesBundleExtras = extras
    }

    fun set(name: String, value: String) {
        prefs[name.lowercase(Locale.ENGLISH)] = value
    }

    fun contains(name: String): Boolean {
        return getString(name, null) != null
    }

    fun getInteger(name: String, defaultValue: Int): Int {
        val value = getString(name, null) ?: return defaultValue
        // A "0x" hex value such as a colour keeps its sign bit.
        return java.lang.Long.decode(value).toInt()
    }

    fun getString(name: String, defaultValue: String?): String? {
        val key = name.lowercase(Locale.ENGLISH)
        preferencesBundleExtras?.let { extras ->
            val bundleValue = extras.get(key)
            if (bundleValue != null) return bundleValue.toString()
        }
        return prefs[key] ?: defaultValue
    }
}
