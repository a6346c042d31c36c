/*
 * Stores and queries rows of the AssetZip table for the AssetZipDao interface; each row holds a
 * file path, file hash, server context path and app id. Every method suspends through
 * CoroutinesRoom. The reads build a pooled RoomSQLiteQuery, and getAll and getAllByAppId share
 * queryEntities to map rows. Each delete reuses its own SharedSQLiteStatement through
 * DaoStatements.executeUpdateDelete, and both inserts share one EntityInsertionAdapter.
 * insertProcess runs the interface's default logic inside one Room transaction, so everything it
 * does through this object commits together or rolls back together when it throws.
 */
package syvitec.cyrivia.base.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import syvitec.cyrivia.base.db.entity.AssetZipEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AssetZipDao_Impl implements AssetZipDao {
    private final RoomDatabase __db;

    /**
     * One prepared INSERT OR REPLACE, reused for every insert. A row that clashes on a key with an
     * existing row replaces it instead of failing.
     */
    private final EntityInsertionAdapter<AssetZipEntity> __insertionAdapterOfAssetZipEntity;

    /**
     * Exact match on appId: '=' compares case-sensitively, unlike the LIKE that getAllByAppId
     * uses.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllByAppId;

    /**
     * Takes a LIKE pattern for server_context_path. With 'web%' it deletes every row whose path
     * starts with 'web'. Without wildcards it matches the whole path, ignoring ASCII case.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Backs the no-argument deleteAll overload and clears the whole table.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

    public AssetZipDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAssetZipEntity = new EntityInsertionAdapter<AssetZipEntity>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `AssetZip` (`file_path`,`file_hash`,`server_context_path`,`appId`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AssetZipEntity entity) {
                // Positions follow the column list of the INSERT: 1 file_path, 2 file_hash, 3
                // server_context_path, 4 appId. A null value here makes bindString throw
                // IllegalArgumentException.
                statement.bindString(1, entity.getFilePath());
                statement.bindString(2, entity.getFileHash());
                statement.bindString(3, entity.getServerContextPath());
                statement.bindString(4, entity.getAppId());
            }
        };
        this.__preparedStmtOfDeleteAllByAppId = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `AssetZip` WHERE `appId` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `AssetZip` WHERE `server_context_path` LIKE ?";
            }
        };
        this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `AssetZip`";
            }
        };
    }

    @Override
    public Object insert(final ArrayList<AssetZipEntity> dataArr, final Continuation<? super Unit> $completion) {
        // true marks a writing call, which Room runs on its transaction dispatcher. The whole list
        // is written in one transaction, so if any row fails, none of the list stays stored.
        return CoroutinesRoom.execute(__db, true, () -> {
            __db.runInTransaction(() -> __insertionAdapterOfAssetZipEntity.insert(dataArr));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object getAll(final Continuation<? super List<AssetZipEntity>> $completion) {
        // The 0 is the number of bind arguments the pooled query must hold; this query has none.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `AssetZip`", 0);
        return queryEntities(_statement, $completion);
    }

    @Override
    public Object getAllByAppId(final String appId, final Continuation<? super List<AssetZipEntity>> $completion) {
        // With LIKE, % and _ in appId act as wildcards and ASCII case is ignored, so 'App1' also
        // returns rows stored as 'app1'.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `AssetZip` WHERE `appId` LIKE ?", 1);
        _statement.bindString(1, appId);
        return queryEntities(_statement, $completion);
    }

    @Override
    public Object isInAssetTable(final String filePath, final Continuation<? super Boolean> $completion) {
        // Uses the same LIKE matching as getAllByAppId, so the answer is true whenever some stored
        // path matches filePath read as a pattern.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM `AssetZip` WHERE `file_path` LIKE ?)", 1);
        _statement.bindString(1, filePath);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // EXISTS always gives one row holding 0 or 1.
                return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
            } finally {
                _cursor.close();
                // Hands the query back to Room's shared pool; this runs even when the query
                // throws, and the object must not be used afterwards.
                _statement.release();
            }
        }, $completion);
    }

    @Override
    public Object deleteAllByAppId(final String appId, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // Runs blocking on Room's transaction dispatcher. The row count that DaoStatements
            // returns is dropped, so the caller cannot tell whether anything was deleted.
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAllByAppId, appId);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteAll(final String serverContextPath, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAll, serverContextPath);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAll_1);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insertProcess(final ArrayList<AssetZipEntity> dataArr, final String appId, final Continuation<? super Unit> $completion) {
        // Calls the interface's own default insertProcess with the continuation that
        // withTransaction supplies. Every DAO call it makes shares one transaction, and an
        // exception rolls all of them back.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> AssetZipDao.super.insertProcess(dataArr, appId, __cont), $completion);
    }

    /**
     * Shared by getAll and getAllByAppId. It finds column indices by name, so the mapping does not
     * depend on the column order of SELECT *. It returns an empty list when no row matches and
     * releases the query to the pool in every case.
     */
    private Object queryEntities(final RoomSQLiteQuery _statement, final Continuation<? super List<AssetZipEntity>> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Throws IllegalArgumentException if any of the four columns is missing from the
                // result.
                final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
                final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "file_hash");
                final int _cursorIndexOfServerContextPath = CursorUtil.getColumnIndexOrThrow(_cursor, "server_context_path");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
                // Sized from the row count up front. The cursor starts before the first row, so
                // moveToNext visits each row once.
                final List<AssetZipEntity> _result = new ArrayList<AssetZipEntity>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    _result.add(new AssetZipEntity(
                            _cursor.getString(_cursorIndexOfFilePath),
                            _cursor.getString(_cursorIndexOfFileHash),
                            _cursor.getString(_cursorIndexOfServerContextPath),
                            _cursor.getString(_cursorIndexOfAppId)));
                }
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        }, $completion);
    }

    /**
     * No type converters are needed: every column is written and read as a plain string.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
