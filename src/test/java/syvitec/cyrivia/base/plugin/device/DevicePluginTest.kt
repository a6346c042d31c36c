/*
 * Calls DevicePlugin through a launched PluginPage and checks the JSON answers. getDeviceInfo must
 * return statusCode 1000 with a data object of exactly ten device keys. An action the plugin lacks
 * must return statusCode 2000 with an errorMsg that names the action.
 */
package syvitec.cyrivia.base.plugin.device

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syvitec.cyrivia.config.CyriViaData
import testutil.PluginPage

@RunWith(RobolectricTestRunner::class)
class DevicePluginTest {

    @Test
    fun getDeviceInfoAnswersTheDeviceFactsAndAnUnknownActionIs2000() {
        val page = PluginPage.launch()
        val info = page.call("DevicePlugin", "getDeviceInfo")
        assertEquals(1000, info.getInt("statusCode"))
        val data = info.getJSONObject("data")
        assertEquals("com.norronia.hfmfg", data.getString("appID"))
        assertEquals(PluginPage.ANDROID_ID, data.getString("uuid"))
        assertEquals(Build.VERSION.RELEASE, data.getString("version"))
        assertEquals("Android", data.getString("platform"))
        assertEquals(Build.MODEL, data.getString("model"))
        assertEquals(Build.MANUFACTURER, data.getString("manufacturer"))
        // isVirtual is read with data.get, so it must be a JSON boolean and not the string
        // "false".
        assertEquals(false, data.get("isVirtual"))
        assertEquals(CyriViaData.version, data.getString("cyriviaVersion"))
        assertEquals("Phone", data.getString("type"))
        // serial must be present as a key, but its value is not checked.
        assertEquals(setOf("appID", "uuid", "version", "platform", "model", "manufacturer", "isVirtual", "serial",
            "cyriviaVersion", "type"), data.keys().asSequence().toSet())

        val unknown = page.call("DevicePlugin", "getBattery")
        assertEquals(2000, unknown.getInt("statusCode"))
        assertEquals("Request Action: getBattery", unknown.getJSONObject("data").getString("errorMsg"))
    }
}
