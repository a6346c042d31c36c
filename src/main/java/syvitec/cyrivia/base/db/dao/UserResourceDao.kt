/*
 * Room access to the user_resource table. Rows are saved with replace-on-conflict, read in full,
 * or deleted by app id or entirely. insertAll replaces one app's rows in a transaction.
 */
package syvitec.cyrivia.base.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import syvitec.cyrivia.base.db.entity.UserResourceEntity

@Dao
interface UserResourceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dataArr: List<UserResourceEntity>)

    @Query("SELECT * FROM user_resource")
    suspend fun getAll(): List<UserResourceEntity>

    @Query("DELETE FROM user_resource WHERE app_id = :appId")
    suspend fun deleteAllByAppId(appId: String)

    @Query("DELETE FROM user_resource")
    suspend fun deleteAll()

    @Transaction
    suspend fun insertAll(appId: String, dataArr: List<UserResourceEntity>) {
        // Deleting first drops that app's stale rows. A failing insert rolls back the delete too.
        deleteAllByAppId(appId)
        insert(dataArr)
    }
}
