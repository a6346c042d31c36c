/*
 * Passes string payloads between coroutines, keyed by command name, through a shared map of
 * rendezvous channels. A producer creates the command's channel on demand and suspends in send
 * until a consumer receives. consume throws when no channel exists yet, so a consumer must not
 * call it before the first produce for that command. close cancels the channel and leaves a null
 * entry that the next produce replaces.
 */
package syvitec.cyrivia.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import java.util.Collections

object DataChannel {
    private val TAG = "DataChannel"

    // method command, data
    internal val channelMap: MutableMap<String, Channel<String>?> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Every call runs its work on the IO dispatcher.
     */
    private val channelContext = SupervisorJob() + Dispatchers.IO

    suspend fun produce(command: String, data: String) {
        withContext(channelContext) {
            // Checked and created under the map's lock, so two producers share one channel.
            synchronized(channelMap) {
                if (channelMap[command] == null) {
                    channelMap[command] = Channel()
                }
            }
            channelMap[command]?.send(data)
        }
    }

    suspend fun consume(command: String): String {
        return withContext(channelContext) {
            channelMap[command]?.receive() ?: throw NullPointerException("not found $command command.")
        }
    }

    suspend fun close(command: String) {
        withContext(channelContext) {
            channelMap[command]?.cancel()
            channelMap[command]?.close()
            channelMap[command] = null
        }
    }
}
