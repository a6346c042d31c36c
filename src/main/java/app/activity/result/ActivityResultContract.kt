/*
 * Describes a typed launch: createIntent turns the input into an Intent, and parseResult maps the
 * returned code and Intent to the output.
 */
package app.activity.result

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    
    abstract fun createIntent(context: Context, input: I): Intent
    
    /**
     * Null by default, so every input needs a real launch.
     */
    open fun createSynchronousResult(context: Context, input: I): SynchronousResult<O>? {
        return null
    }
    
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
    
    class SynchronousResult<T>(val value: T)
}
