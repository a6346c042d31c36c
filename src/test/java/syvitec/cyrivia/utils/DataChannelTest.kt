/*
 * Stress test of DataChannel. In each of 2,000 rounds, two producers send on a new command at the
 * same moment, and a consumer must receive both values, in either order, within 2,000 ms.
 */
package syvitec.cyrivia.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataChannelTest {

    @Test
    fun twoProducersOnOneCommandAtOnceBothReachTheConsumer() = runBlocking {
        repeat(2_000) { i ->
            val command = "c$i"
            // outside runBlocking: a producer or consumer left waiting must not hold the test open
            val io = CoroutineScope(Dispatchers.IO)
            repeat(2) { n -> io.launch { DataChannel.produce(command, "$n") } }
            // Yields until a producer has created the command's channel, so the consumer does not
            // start before it exists.
            while (DataChannel.channelMap[command] == null) yield()
            // The values are sorted because the two producers finish in no fixed order.
            val got = io.async { List(2) { DataChannel.consume(command) }.sorted() }
            // withTimeoutOrNull gives null on timeout, so a lost value fails the assertion with
            // its round number.
            assertEquals("round $i", listOf("0", "1"), withTimeoutOrNull(2_000) { got.await() })
        }
    }
}
