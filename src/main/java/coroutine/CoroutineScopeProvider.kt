package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * 플러그인 작업용 코루틴 스코프. A cancelled scope is replaced on the next call.
 */
object CoroutineScopeProvider {

    private var scope: CoroutineScope? = null

    @Synchronized
    fun scope(): CoroutineScope =
        scope?.takeIf { it.isActive } ?: CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
}
