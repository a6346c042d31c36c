package app.bridge

import android.content.Context
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.view.core.CorePreferences
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

open class PluginConfigLoader {
    val preferences = CorePreferences()
    val plugins: ArrayList<PluginEntry>

    init {
        preferences.set("AndroidPersistentFileLocation", "Internal")
        plugins = ArrayList(20)
    }

    private fun addPlugin(service: String, pluginClass: String, onload: Boolean) {
        plugins.add(PluginEntry(service, pluginClass, onload))
    }

    fun loadConfig(context: Context) {

        // read from application string resource.
        val res_id = CommonUtils.getResourceID("plugin_config", "string")
        val plugin_config: String = context.getString(res_id)
        val trimmed = plugin_config.trim()
        val values = trimmed.trim().substring(1, trimmed.lastIndex).split(",")

        val byteList = ByteArray(values.size)

        for (i in values.indices) {
            byteList[i] = values[i].trim().toByte()
        }

        // Parsing : to string
        val data = String(byteList, Charset.forName("UTF-8"))

        // Parsing : to JSON
        val configJsonArr = JSONObject(Yaml().loadAs(data, MutableMap::class.java)).getJSONArray("plugins")

        parsePlugins(configJsonArr)
    }

    fun parsePlugins(configJsonArr: JSONArray) {
        for (i in 0..< configJsonArr.length()) {
            val obj = configJsonArr[i] as JSONObject
            val service = obj["name"] as String
            val pluginClass = obj["pluginClass"] as String
            val onload = obj["onLoad"] as Boolean

            addPlugin(service, pluginClass, onload)
        }
    }
}
