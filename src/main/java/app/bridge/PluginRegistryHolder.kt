package app.bridge

class PluginRegistryHolder {

    companion object PluginRegistryAccessor {
        private var loader: PluginConfigLoader? = null

        fun setLoader(loader: PluginConfigLoader?) {
            this.loader = loader
        }
    }
}
