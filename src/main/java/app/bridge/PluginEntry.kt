/*
 * Records a plugin's service name, class name and load flag, with an optional CorePlugin instance.
 */
package app.bridge

import syvitec.cyrivia.view.core.CorePlugin

class PluginEntry(
    val service: String?, val pluginClass: String?, val onLoad: Boolean, val plugin: CorePlugin?) {

    /**
     * The !! checks throw a NullPointerException on a null name or class, and the plugin is left
     * null.
     */
    constructor(service: String?, pluginClass: String?, onLoad: Boolean) : this(service!!, pluginClass!!, onLoad, null)
}
