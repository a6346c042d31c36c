package lock

import kotlinx.coroutines.sync.Mutex

/**
 * One lock for the whole process, so that only one update chain (InAppUpdateUseCase.updateStart)
 * runs at a time, whatever engine tag it is for.
 */
object UpdateLockProvider {
    private val mutex = Mutex()

    fun mutex(): Mutex = mutex
}
