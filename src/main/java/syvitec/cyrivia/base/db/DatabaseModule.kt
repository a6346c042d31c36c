package syvitec.cyrivia.base.db

import android.content.Context
import syvitec.cyrivia.base.db.dao.AssetZipDao
import syvitec.cyrivia.base.db.dao.LocalResourceDao
import syvitec.cyrivia.base.db.dao.RefreshHashDao
import syvitec.cyrivia.base.db.dao.UserResourceDao

/**
 * Each DAO is taken once from the shared CyriViaDB instance, so several modules still use one
 * database.
 */
class DatabaseModule(applicationContext: Context) {
    private val database = CyriViaDB.getInstance(applicationContext)

    val refreshHashDao: RefreshHashDao = database.refreshHashDao()
    val localResourceDao: LocalResourceDao = database.localResourceDao()
    val assetZipDao: AssetZipDao = database.assetZipDao()
    val userResourceDao: UserResourceDao = database.userResourceDao()
}
