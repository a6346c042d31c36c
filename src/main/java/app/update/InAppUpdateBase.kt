/*
 * Runs an update in a fixed order: a precondition check, then the update-needed check, whose
 * result is passed to the update step.
 */
package app.update

import android.content.Context
import syvitec.cyrivia.base.db.CyriViaDB

abstract class InAppUpdateBase(context: Context) {
  abstract suspend fun checkPrecondition(): Boolean
  abstract suspend fun needsUpdate(): Boolean
  abstract suspend fun performUpdate(result: Boolean): Boolean
  public val database: CyriViaDB = CyriViaDB.getInstance(context)
  public suspend fun doWork(): Boolean {
    if (checkPrecondition()) {
      val needUpdate = needsUpdate()
      // The update step runs even when needsUpdate is false, and it receives that flag.
      return performUpdate(needUpdate)
    } else {
      /**
       * 전처리 단계를 통과하지 못한 경우에도 true를 반환함.
       */
      return true
    }
  }
}
