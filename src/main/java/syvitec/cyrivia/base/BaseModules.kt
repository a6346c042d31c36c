/*
 * Lazily builds one shared BaseModules that holds the application context weakly. Later
 * getInstance calls reuse it and ignore their context until destroyInstance clears it.
 */
package syvitec.cyrivia.base

import android.content.Context
import java.lang.ref.WeakReference

class BaseModules(context: Context) {

    internal val applicationContext = WeakReference<Context>(context.applicationContext)

    internal fun getApplicationContext() : Context { return applicationContext.get()!! }

    companion object {
        @Volatile
        private var instance : BaseModules? = null

        fun getInstance(context : Context) : BaseModules? {
            // Rechecking inside the lock stops two racing threads from both creating an instance.
            if (instance == null) { synchronized(BaseModules::class) { if (instance == null) instance = BaseModules(context) } }
            return instance
        }

        fun destroyInstance() { instance = null }
    }
}
