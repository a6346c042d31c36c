/*
 * Loads one profile's settings from string resources and caches them. getActiveProfileInfo turns a
 * bracketed list of comma-separated byte values into UTF-8 YAML, converts it through Gson to a
 * JSON tree and returns the entry under cyrivia.profiles named by getActive, which trims and
 * caches a second resource.
 */
package syvitec.cyrivia

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.yaml.snakeyaml.Yaml

import syvitec.cyrivia.utils.CommonUtils

import java.util.LinkedHashMap

object Profile {

    @JvmStatic
    lateinit var activeProfileInfo : JsonObject // cyrivia.profiles.${active} 의 자식 element
    @JvmField
    var active :String = "" //CyriViaConfig_Active 리소스에서 설정된 'active' namespace

    fun getActiveProfileInfo(context: Context) : JsonObject {
        // Parsing runs once; later calls return the cached object.
        if(!this::activeProfileInfo.isInitialized) {
            val resName = "CyriViaConfig_Server"
            val id = context.getString(CommonUtils.getResourceID(context, resName,"string"))
            // id 값이 ( ~~~ ) 이렇게 괄호가 들어오는경우 처리
            var ids = id.trim()
            // Drops the first and last characters, so "(10, 20)" becomes "10, 20".
            ids = ids.substring(1, ids.lastIndex)

            // 콤마로 구분된 바이트 값들을 설정 문자열로 복원
            var byteIds= ids.split(",")
            var arr= ByteArray(byteIds.size)
            byteIds.forEachIndexed { index, id ->
                arr[index] = id.trim().toByte()
            }

            val json = getCyriViaConfigJson(String(arr,Charsets.UTF_8))

            val activeInfo = json.getAsJsonObject(getActive(context))
            activeProfileInfo = activeInfo
        }

        return activeProfileInfo
    }

    private fun getCyriViaConfigJson(configYamlStr : String): JsonObject {
        val obj: Any = Yaml().load(configYamlStr)
        // Round-tripping through text turns the YAML maps into a Gson tree; escaping is off so
        // characters such as < stay literal.
        val jsonConfig = GsonBuilder().disableHtmlEscaping().create().toJson(obj, LinkedHashMap::class.java)
        return JsonParser.parseString(jsonConfig).asJsonObject.getAsJsonObject("cyrivia").getAsJsonObject("profiles")
    }

    /**
     * 현재 설정된 active 정보를 가져옴.
     * @return String
     */
    fun getActive(context: Context): String {
        if(active.isEmpty()) {
            val resName = "CyriViaConfig_Active"
            val id = context.getString(CommonUtils.getResourceID(context, resName,"string"))
            active = id.trim()
        }

        return active
    }


}
