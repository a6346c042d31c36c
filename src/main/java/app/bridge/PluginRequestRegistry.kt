/*
 * Maps generated request ids to a plugin and the request code it supplied, so a later result can
 * be routed back to it. Both methods are synchronized on the instance.
 */
package app.bridge

import android.util.Pair
import android.util.SparseArray
import syvitec.cyrivia.view.core.CorePlugin

class PluginRequestRegistry {
    private var nextRequestId = 0
    private var pluginsByRequestCode: SparseArray<Pair<CorePlugin, Int>>? = SparseArray()

    @Synchronized
    fun register(receiver: CorePlugin, requestCode: Int): Int {
        // Ids start at 0 and rise by one on each call, and the post-increment returns the value
        // before the increment.
        val requestId = nextRequestId++
        pluginsByRequestCode?.put(requestId, Pair(receiver, requestCode))
        return requestId
    }

    @Synchronized
    fun take(mappedId: Int): Pair<CorePlugin, Int>? {
        val pair = pluginsByRequestCode?.get(mappedId)
        pluginsByRequestCode?.remove(mappedId)
        return pair
    }
}
