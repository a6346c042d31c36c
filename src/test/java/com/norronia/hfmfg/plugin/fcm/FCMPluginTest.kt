/*
 * Calls FCMPlugin through the bridge of a launched page and checks each reply's statusCode: 1000
 * for ready, getToken and registerNotification, and 2000 for unregister. getToken must return the
 * token saved at launch, and registerNotification must set the view model's notification flag.
 */
package com.norronia.hfmfg.plugin.fcm

import messaging.MessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.PluginPage

@RunWith(RobolectricTestRunner::class)
class FCMPluginTest {

    @Test
    fun readyGetTokenAndRegisterNotification() {
        val page = PluginPage.launch()
        assertEquals(1000, page.call("FCMPlugin", "ready").getInt("statusCode"))

        // the token fetched at launch (Firebase stand-in) and saved
        val token = page.call("FCMPlugin", "getToken")
        assertEquals(1000, token.getInt("statusCode"))
        // The token must have the prefix the test setup gives it and must equal the one kept in
        // TokenStore.
        assertTrue(token.getString("data").startsWith("stub-fcm-"))
        assertEquals(MessagingService.TokenStore.token(), token.getString("data"))

        assertEquals(1000, page.call("FCMPlugin", "registerNotification").getInt("statusCode"))
        // The flag is read right after the reply, so registerNotification must have set it before
        // it answered.
        assertEquals(true, page.activity.viewModel.dataFlowFlag.value)

        assertEquals(2000, page.call("FCMPlugin", "unregister").getInt("statusCode"))
    }
}
