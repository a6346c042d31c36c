/*
 * Defines the Room database for the four entity tables and hands out their DAOs from one
 * process-wide instance, which getInstance builds lazily and destroyInstance closes and clears.
 * The schema is at version 1 with destructive fallback, so a version change without a migration
 * wipes stored data instead of failing.
 */
package syvitec.cyrivia.base.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import syvitec.cyrivia.base.db.dao.AssetZipDao
import syvitec.cyrivia.base.db.dao.LocalResourceDao
import syvitec.cyrivia.base.db.dao.RefreshHashDao
import syvitec.cyrivia.base.db.dao.UserResourceDao
import syvitec.cyrivia.base.db.entity.AssetZipEntity
import syvitec.cyrivia.base.db.entity.LocalResourceEntity
import syvitec.cyrivia.base.db.entity.RefreshHashEntity
import syvitec.cyrivia.base.db.entity.UserResourceEntity

@Database(
    entities = [
        RefreshHashEntity::class,
        LocalResourceEntity::class,
        AssetZipEntity::class,
        UserResourceEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class CyriViaDB : RoomDatabase() {

    abstract fun refreshHashDao(): RefreshHashDao
    abstract fun localResourceDao(): LocalResourceDao
    abstract fun assetZipDao(): AssetZipDao
    abstract fun userResourceDao(): UserResourceDao

    companion object {

        private const val DB_NAME = "CyriViaDB.db"

        @Volatile
        private var INSTANCE: CyriViaDB? = null

        fun getInstance(context: Context): CyriViaDB {
            if (INSTANCE == null) {
                synchronized(CyriViaDB::class) {
                    // The first check skips the lock once the database is built; this second
                    // check, inside the lock, stops two threads that both saw null from each
                    // building a database.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context,
                        CyriViaDB::class.java,
                        DB_NAME
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return INSTANCE!!
        }

        /**
         * Closes the instance; the next getInstance call then builds a new one.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
