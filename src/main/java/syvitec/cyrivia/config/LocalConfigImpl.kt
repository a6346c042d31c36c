/*
 * Prepares per-engine local settings: it builds the storage directory from server data and storage
 * type, drops a .nomedia marker for type E, lists font assets and parses server groups from a
 * profile JSON. Engine options are looked up by tag in the shared CyriViaData.engineOptionsList,
 * and updates replace that list entry in place. The suspend functions run on the IO dispatcher and
 * rethrow any failure as a plain Exception without its cause. checkIfNoMediaExists reads
 * storagePath, so it relies on setStoragePath having run first.
 */
package syvitec.cyrivia.config

import android.app.Activity
import android.content.Context
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import app.bridge.PluginConfigLoader
import com.google.gson.Gson
import com.google.gson.JsonObject
import syvitec.cyrivia.utils.WLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class LocalConfigImpl {
    /**
     * Defaults to "E" when serverConfig, matrixConfig or storageType is null, so a missing config
     * selects external storage.
     */
    private fun getStorageType(engineOptions: WebViewEngineOptions): String =
        engineOptions.serverConfig?.matrixConfig?.storageType ?: "E"

    suspend fun checkIfNoMediaExists(engineOptions: WebViewEngineOptions) =
        withContext(Dispatchers.IO) {
            val nomediaFileName = ".nomedia"
            try { // storage E path에 .nomedia 파일이 있는지 확인 후 없으면 생성. 있으면 건너뜀.
                if ("E" == getStorageType(engineOptions)) {
                    val nomediaFile = File(engineOptions.storagePath, nomediaFileName)
                    if (!nomediaFile.exists()) {
                        nomediaFile.parentFile?.let {
                            if (!it.exists()) it.mkdirs() //폴더생성
                        }
                        async(Dispatchers.IO) { nomediaFile.createNewFile() }.await()
                    }
                }
            } catch (e: Exception) { throw Exception("fail to checkIfNoMediaExists")}
        }

    // 현재 engine 객체 가져오기
    fun getCurrentEngineOption(@NonNull tag: String): WebViewEngineOptions? {
        // Linear scan; if several options share a tag, the first one wins.
        for (i in CyriViaData.engineOptionsList) {
            if (i.tag == tag) { return i }
        }
        return null
    }

    fun updateCurrentEngineOptions(
        @NonNull tag: String,
        currentEngineOptions: WebViewEngineOptions
    ) {
        // The tag must already be in the list: an unknown tag gives position -1, and the
        // assignment then throws IndexOutOfBoundsException.
        val engineOptionPos = getCurrentEngineOptionPosition(tag)
        CyriViaData.engineOptionsList[engineOptionPos] = currentEngineOptions
    }

    // 현재 engine 객체 위치 찾기
    fun getCurrentEngineOptionPosition(@NonNull tag: String): Int {
        val currentEngineOptions: WebViewEngineOptions? = getCurrentEngineOption(tag)
        // Returns -1 when no option carries the tag.
        return CyriViaData.engineOptionsList.indexOf(currentEngineOptions)
    }

    fun getServerGroupFromConfig(@NonNull profileInfo: JsonObject): List<ServerGroup> {
        // Throws if applicationId is absent, since get returns null before asString.
        val mainApplicationId = profileInfo.get("applicationId").asString
        val groupArray = profileInfo.getAsJsonArray("server")
        WLog.d("groupList: $groupArray")

        val arrayList: MutableList<ServerGroup> = ArrayList()
        for (i in groupArray) {
            val groupName = i.asJsonObject.get("group").asString
            val serverDataArray = i.asJsonObject.getAsJsonArray("data")

            // appId가 null이면 설정의 applicationId로 채워줌.
            for (j in serverDataArray) {
                val dataAppId = j.asJsonObject.get("appId")
                // A missing key and a key set to JSON null are both filled.
                if (dataAppId == null || dataAppId.isJsonNull) {
                    j.asJsonObject.addProperty("appId", mainApplicationId)
                }
            }
            // The patched array is serialized again so Gson maps it into ServerData. The appId
            // fill above mutates the caller's profileInfo.
            val serverDataList = Gson().fromJson(serverDataArray.toString(), Array<ServerData>::class.java).toMutableList()
            arrayList.add(ServerGroup(groupName, serverDataList))
        }
        return arrayList
    }

    suspend fun setStoragePath(@NonNull context: Context, engineOptions: WebViewEngineOptions) =
        withContext(Dispatchers.IO){
            try {
                val appID: String = engineOptions.serverData?.appId ?: ""
                val contextURL : String = engineOptions.serverData?.context ?: ""
                // Example: appId "app1/" with empty context gives "app1"; appId "app1" with
                // context "main/" gives "app1/main". The trailing slash is stripped from appId
                // only when context is empty.
                val storageETypeContextURL = if(contextURL.isEmpty()) {
                    appID.removeSuffix("/")
                } else {
                    "$appID${File.separator}${contextURL.removeSuffix("/")}"
                }
                val sdAppPath = context.getExternalFilesDir(null)?.absolutePath +
                        File.separator + storageETypeContextURL
                val iAppPath = ContextCompat.getCodeCacheDir(context)?.canonicalPath +
                        File.separator + storageETypeContextURL
                // Any storage type other than "E" falls back to the code cache directory.
                engineOptions.storagePath = when(getStorageType(engineOptions)) {
                    "E" -> sdAppPath
                    else -> iAppPath
                }
                val storageDir = File(engineOptions.storagePath)
                // The result of mkdirs is not checked, so a failed creation passes silently here.
                if (!storageDir.exists()) storageDir.mkdirs()
            } catch (e: Exception) { throw Exception("fail to makeStoragePath") }
        }

    fun loadPluginYamlConfig(@NonNull context: Context): PluginConfigLoader {
        // Each call builds and loads a fresh loader instance.
        val pluginYaml = PluginConfigLoader()
        pluginYaml.loadConfig(context)
        return pluginYaml
    }

    suspend fun setWebViewFont(@NonNull context: Context, engineOptions: WebViewEngineOptions) =
        withContext(Dispatchers.IO) {
            try {
                // A context that is not an Activity fails the cast and surfaces as the generic
                // exception. Only entry names are returned, not full paths.
                val fontList = (context as Activity).assets.list(engineOptions.localWebViewFontPath)
                if(fontList != null && fontList.isNotEmpty()) {
                    // Nothing is added when webViewFontList is null.
                    fontList.forEach { engineOptions.webViewFontList?.add(it) }
                }
            } catch (e: Exception) { throw Exception("fail to setWebViewFont") }
        }
}
