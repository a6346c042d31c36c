package engine.update

import app.update.WorkerUnzipModel

// Callback that ignores the list it receives.
internal object EngineListCollector : (List<WorkerUnzipModel>) -> Unit {
    /**
     * Returns at once; the list, even when empty, is neither read nor kept.
     */
    override fun invoke(engines: List<WorkerUnzipModel>) : Unit { }
}
