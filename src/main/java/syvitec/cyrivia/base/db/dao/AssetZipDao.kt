/*
 * Room access to the asset_zip table: rows can be saved with replace-on-conflict, read all or by
 * app id, checked by entry name, and deleted by app id, by server context path or entirely.
 * insertProcess swaps one app's rows inside a single transaction.
 */
package syvitec.cyrivia.base.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import syvitec.cyrivia.base.db.entity.AssetZipEntity

@Dao
interface AssetZipDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dataArr: ArrayList<AssetZipEntity>)

    @Query("SELECT * FROM asset_zip")
    suspend fun getAll(): List<AssetZipEntity>

    @Query("SELECT * FROM asset_zip WHERE app_id LIKE :appId")
    suspend fun getAllByAppId(appId: String): List<AssetZipEntity>

    /**
     * Because LIKE is used, filePath acts as a pattern: % and _ are wildcards and ASCII case is
     * ignored. The query is true when at least one entry matches.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM asset_zip WHERE entry_name LIKE :filePath)")
    suspend fun isInAssetTable(filePath: String): Boolean

    @Query("DELETE FROM asset_zip WHERE app_id = :appId")
    suspend fun deleteAllByAppId(appId: String)

    @Query("DELETE FROM asset_zip WHERE server_context_path LIKE :serverContextPath")
    suspend fun deleteAll(serverContextPath: String)

    @Query("DELETE FROM asset_zip")
    suspend fun deleteAll()

    @Transaction
    suspend fun insertProcess(dataArr: ArrayList<AssetZipEntity>, appId: String) {
        // The delete runs first, so the app's old rows that are missing from dataArr do not
        // survive. If the insert fails, the transaction rolls the delete back as well.
        deleteAllByAppId(appId)
        insert(dataArr)
    }
}
