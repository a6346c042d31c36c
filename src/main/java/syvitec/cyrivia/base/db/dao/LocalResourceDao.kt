/*
 * Room access to the local_resource table: rows can be saved one at a time or in a batch with
 * replace-on-conflict, file paths read, and rows cleared by app id or entirely. insertProcess
 * replaces one app's rows as a single transaction.
 */
package syvitec.cyrivia.base.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import syvitec.cyrivia.base.db.entity.LocalResourceEntity

@Dao
interface LocalResourceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dataList: ArrayList<LocalResourceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(localResourceEntity: LocalResourceEntity)

    @Query("SELECT file_path FROM local_resource")
    suspend fun getAllFilePath(): List<String>

    @Query("DELETE FROM local_resource WHERE app_id = :appId")
    suspend fun deleteAllByAppId(appId: String)

    @Query("DELETE FROM local_resource")
    suspend fun deleteAll()

    @Transaction
    suspend fun insertProcess(dataList: ArrayList<LocalResourceEntity>, appId: String) {
        // Clearing the app's rows before inserting leaves exactly dataList for that app id. Rows
        // of other apps are untouched.
        deleteAllByAppId(appId)
        insert(dataList)
    }
}
