package syvitec.module.cyrivia.plugins

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testutil.PluginPage

@RunWith(RobolectricTestRunner::class)
class SamplePluginTest {

    @Test
    fun echoToastsItsArgumentsAndAnUnknownActionIs2000() {
        val page = PluginPage.launch()
        assertEquals(1000, page.call("SamplePlugin", "echo", "hello page").getInt("statusCode"))
        assertEquals("hello page", ShadowToast.getTextOfLatestToast())

        val unknown = page.call("SamplePlugin", "shout", "x")
        assertEquals(2000, unknown.getInt("statusCode"))
        assertEquals("Action is not defined.", unknown.getJSONObject("data").getString("errorMsg"))
    }
}
