/*
 * Keeps one hash per file path in refresh_hash and can turn an app's rows into a lookup keyed by
 * path hash code. insertProcess upserts a single row, insertAll rebuilds an app's rows from
 * newline-separated "path,hash" text, and getRefreshDataSet reads them back sorted by path.
 */
package syvitec.cyrivia.base.db.dao

import android.util.SparseArray
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import syvitec.cyrivia.base.db.entity.RefreshHashEntity
import syvitec.cyrivia.utils.WLog

@Dao
interface RefreshHashDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(refreshHashEntityList: ArrayList<RefreshHashEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(refreshHashEntity: RefreshHashEntity)

    /**
     * Matches on file_path alone, whatever the app id, and returns how many rows it changed.
     */
    @Query("UPDATE refresh_hash SET hash = :hash WHERE file_path = :filePath")
    suspend fun update(filePath: String, hash: String): Int

    @Query("SELECT * FROM refresh_hash WHERE app_id LIKE :appId ORDER BY file_path ASC")
    suspend fun getAllAsc(appId: String): List<RefreshHashEntity>

    @Query("SELECT hash FROM refresh_hash WHERE file_path LIKE :filePath")
    suspend fun getHash(filePath: String): String

    @Query("DELETE FROM refresh_hash WHERE file_path LIKE :filePath")
    suspend fun delete(filePath: String)

    @Query("DELETE FROM refresh_hash WHERE app_id = :appId")
    suspend fun deleteAllByAppId(appId: String)

    @Query("DELETE FROM refresh_hash")
    suspend fun deleteAll()

    /*
        function - insertProcess
        desc - Refresh Hash Insert
     */
    @Transaction
    suspend fun insertProcess(refreshHashEntity: RefreshHashEntity) {
        val filePath = refreshHashEntity.filePath
        val hash = refreshHashEntity.hash

        // An update is tried first. A nonzero count means the path already had a row, so the
        // insert below is skipped.
        val updateRow = update(filePath, hash)

        if (updateRow >= 0x01) return

        insert(refreshHashEntity)
    }

    /*
        function - insertAll
        desc - Refresh Hash Insert
     */
    @Transaction
    suspend fun insertAll(refreshHashString: String, appId: String, serverUrl: String) {
        // Empty text returns early, so the app's existing rows are kept.
        if (refreshHashString.isEmpty()) return

        val st = System.currentTimeMillis()

        val hashArray = refreshHashString.split("\n")

        if (hashArray.isNotEmpty()) {
            // process - delete
            deleteAllByAppId(appId)

            for (i in hashArray) {
                try {
                    // Example: the line "img\\a.png ,x1" gives the path "img/a.png" and the hash
                    // "x1". The hash is not trimmed.
                    val hashArr = i.split(",")
                    val filePath = hashArr[0x00].replace("\\", "/").trim()
                    // A line without a comma, such as a trailing empty line, throws
                    // IndexOutOfBoundsException here. It is caught below, so only that line is
                    // skipped.
                    val hash = hashArr[0x01]
                    insert(RefreshHashEntity(filePath, hash, appId, serverUrl))
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        }

        WLog.d("RefreshHashDao", "%%%%% Refresh DB Insert Finish time = ${System.currentTimeMillis() - st}")
    }

    /*
        function - getRefreshDataSet
        desc - Refresh Hash SpareArray로 반환
     */
    @Transaction
    suspend fun getRefreshDataSet(appId: String): SparseArray<String> {
        val refreshDataList = getAllAsc(appId)
        val sparseArray = SparseArray<String>()

        for (r in refreshDataList.indices) {
            val refreshHash = refreshDataList[r]
            // Keys are path hash codes, so callers must look values up with filePath.hashCode().
            // Rows are sorted by path, not by key, so append may fall back to put. Two paths with
            // the same hash code keep the later row's hash.
            sparseArray.append(refreshHash.filePath.hashCode(), refreshHash.hash)
        }

        return sparseArray
    }
}
