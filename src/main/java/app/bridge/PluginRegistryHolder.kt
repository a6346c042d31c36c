/*
 * Keeps one shared, replaceable PluginConfigLoader in a companion object, and accessor returns
 * that companion itself.
 */
package app.bridge

class PluginRegistryHolder {

    companion object PluginRegistryAccessor {
        private var loader: PluginConfigLoader? = null

        val accessor: PluginRegistryAccessor
            get() = this

        fun setLoader(loader: PluginConfigLoader?) {
            this.loader = loader
        }
    }
}
