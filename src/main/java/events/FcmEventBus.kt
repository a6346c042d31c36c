package events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 푸시 이벤트 버스: FcmMessagingService가 받은 새 토큰을 메인 화면에 전달한다.
 */
object FcmEventBus {

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keeps the last token, so a token refreshed before the screen subscribes still reaches it.
     */
    val tokenRefreshFlow = MutableSharedFlow<String>(replay = 1)

    /**
     * Drops the kept token.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun clear() {
        tokenRefreshFlow.resetReplayCache()
    }

    /**
     * Cancels the emits still running; the bus stays usable.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }
}
