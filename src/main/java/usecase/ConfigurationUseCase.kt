/*
 * Groups CyriVia's configuration calls in one class, and each method passes straight through to a
 * local or a server configuration object that the class creates. On the local side it reads and
 * stores engine options by tag, reads server groups from profile JSON, loads the plugin
 * configuration, and runs the storage path, no-media and font steps for given engine options. The
 * server side runs config loading and the licence check with success and failure callbacks. The
 * class keeps no state of its own apart from the two helpers.
 */
package usecase

import android.content.Context
import app.bridge.PluginConfigLoader
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import syvitec.cyrivia.ConfigErrorCallback
import syvitec.cyrivia.WebViewCreateCallback
import syvitec.cyrivia.config.LocalConfigImpl
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerConfigImpl
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.WebViewEngineOptions

/**
 * The configuration steps CyriVia runs: local ones (storage, plugins, profile, stored engine
 * options) and server ones (config and licence).
 */
internal class ConfigurationUseCase(private val context: Context) {
    /**
     * Both helpers live as long as this use case, so any state they hold is shared by every call
     * made through it.
     */
    private val localConfig = LocalConfigImpl()
    private val serverConfig = ServerConfigImpl()

    fun getEngineOptions(tag: String): WebViewEngineOptions? =
        localConfig.getCurrentEngineOption(tag)

    fun setEngineOptions(tag: String, engineOptions: WebViewEngineOptions) =
        localConfig.updateCurrentEngineOptions(tag, engineOptions)

    fun getServerGroups(profileInfo: JsonObject): List<ServerGroup> =
        localConfig.getServerGroupFromConfig(profileInfo)

    fun loadPluginConfig(): PluginConfigLoader =
        localConfig.loadPluginYamlConfig(context)

    /**
     * The suspending steps below each take engine options and keep no state here, so any order
     * between them must come from the caller.
     */
    suspend fun prepareConfiguration(engineOptions: WebViewEngineOptions) =
        localConfig.setStoragePath(context, engineOptions)

    suspend fun validateConfiguration(engineOptions: WebViewEngineOptions) =
        localConfig.checkIfNoMediaExists(engineOptions)

    suspend fun applyConfiguration(engineOptions: WebViewEngineOptions) =
        localConfig.setWebViewFont(context, engineOptions)

    suspend fun loadServerConfig(
        scope: CoroutineScope, serverData: ServerData, engineOptions: WebViewEngineOptions,
        onSuccess: (String) -> Unit, onFail: (MatrixError) -> Unit
    ) = serverConfig.initConfig(scope, serverData, engineOptions, onSuccess, onFail)

    /**
     * The callback objects go in as method references, so checkLicense calls onConfigReady or
     * onError on exactly the objects the caller passed.
     */
    suspend fun loadConfiguration(
        scope: CoroutineScope, packageName: String, engineOptions: WebViewEngineOptions,
        onReady: WebViewCreateCallback, onError: ConfigErrorCallback
    ) = serverConfig.checkLicense(scope, packageName, engineOptions, onReady::onConfigReady, onError::onError)
}
