/*
 * Room data access for RefreshHashTable, which keeps one hash per file path together with its
 * appId and server url. Each method hands its SQL to CoroutinesRoom.execute, so it suspends and
 * runs off the caller's thread. Writes run inside a transaction, and reads take a cancellation
 * signal. Write statements are built once in the constructor and reused, while each read acquires
 * a pooled query and releases it when done. insertProcess, insertAll and getRefreshDataSet run the
 * interface's own default bodies inside one withTransaction, so the several calls each makes
 * commit or roll back together.
 */
package syvitec.cyrivia.base.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.SparseArray;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import syvitec.cyrivia.base.db.entity.RefreshHashEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RefreshHashDao_Impl implements RefreshHashDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<RefreshHashEntity> __insertionAdapterOfRefreshHashEntity;

    /**
     * Each shared statement compiles its SQL once and is reused across calls, so one object serves
     * every update or delete of its kind.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllByAppId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public RefreshHashDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRefreshHashEntity = new EntityInsertionAdapter<RefreshHashEntity>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE makes an insert whose key or unique value already exists replace that
                // row instead of failing. The columns are listed in the order bind() fills
                // positions 1 to 5, so the two must change together.
                return "INSERT OR REPLACE INTO `RefreshHashTable` (`idx`,`refresh_hash_path`,`refresh_hash_value`,`appId`,`server_url`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, RefreshHashEntity entity) {
                // A null idx lets AUTOINCREMENT choose the key.
                if (entity.getIdx() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getIdx());
                }
                statement.bindString(2, entity.getFilePath());
                statement.bindString(3, entity.getHash());
                statement.bindString(4, entity.getAppId());
                statement.bindString(5, entity.getServerUrl());
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE `RefreshHashTable` SET `refresh_hash_value` = ? WHERE `refresh_hash_path` = ?";
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // LIKE compares the path ignoring ASCII letter case, and a '%' or '_' inside
                // filePath acts as a wildcard, so one call can delete several rows.
                return "DELETE FROM `RefreshHashTable` WHERE `refresh_hash_path` LIKE ?";
            }
        };
        this.__preparedStmtOfDeleteAllByAppId = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `RefreshHashTable` WHERE `appId` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `RefreshHashTable`";
            }
        };
    }

    @Override
    public Object insert(final ArrayList<RefreshHashEntity> refreshHashEntityList, final Continuation<? super Unit> $completion) {
        // The true flag runs the work in a transaction. The whole list is written as one unit, so
        // a failure partway leaves none of it stored, and an empty list writes nothing.
        return CoroutinesRoom.execute(__db, true, () -> {
            __db.runInTransaction(() -> __insertionAdapterOfRefreshHashEntity.insert(refreshHashEntityList));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insert(final RefreshHashEntity refreshHashEntity, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            __db.runInTransaction(() -> __insertionAdapterOfRefreshHashEntity.insert(refreshHashEntity));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object update(final String filePath, final String hash, final Continuation<? super Integer> $completion) {
        // hash is passed before filePath to follow the statement's placeholders: the SET value
        // comes first and the WHERE path second. The Integer result is whatever
        // DaoStatements.executeUpdateDelete returns.
        return CoroutinesRoom.execute(__db, true,
                () -> DaoStatements.executeUpdateDelete(__db, __preparedStmtOfUpdate, hash, filePath), $completion);
    }

    @Override
    public Object getAllAsc(final String appId, final Continuation<? super List<RefreshHashEntity>> $completion) {
        // Unlike deleteAllByAppId, which needs an exact appId, this read matches appId with LIKE.
        // So 'app' also matches 'APP', and a '%' in appId widens the match. Rows come sorted by
        // path: for paths 'b/x' and 'a/y', 'a/y' comes first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `RefreshHashTable` WHERE `appId` LIKE ? ORDER BY `refresh_hash_path` ASC", 1);
        _statement.bindString(1, appId);
        // Cancelling the calling coroutine triggers this signal, which aborts the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Columns are found by name because SELECT * gives no fixed order. A missing
                // column throws instead of reading the wrong field.
                final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
                final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_hash_path");
                final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "refresh_hash_value");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
                final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "server_url");
                // The list is sized from the row count so it need not grow while rows are added;
                // with no rows it stays empty.
                final List<RefreshHashEntity> _result = new ArrayList<RefreshHashEntity>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    _result.add(new RefreshHashEntity(
                            _cursor.isNull(_cursorIndexOfIdx) ? null : _cursor.getLong(_cursorIndexOfIdx),
                            _cursor.getString(_cursorIndexOfFilePath),
                            _cursor.getString(_cursorIndexOfHash),
                            _cursor.getString(_cursorIndexOfAppId),
                            _cursor.getString(_cursorIndexOfServerUrl)));
                }
                return _result;
            } finally {
                _cursor.close();
                // The pooled query goes back to Room's pool only here, so it is released on both
                // success and exception.
                _statement.release();
            }
        }, $completion);
    }

    @Override
    public Object getHash(final String filePath, final Continuation<? super String> $completion) {
        // If several paths match the LIKE pattern, only the first row is read. With no ORDER BY,
        // SQLite decides which row comes first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `refresh_hash_value` FROM `RefreshHashTable` WHERE `refresh_hash_path` LIKE ?", 1);
        _statement.bindString(1, filePath);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // No matching row gives null, as Room's generated code does.
                return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getString(0) : null;
            } finally {
                _cursor.close();
                _statement.release();
            }
        }, $completion);
    }

    @Override
    public Object delete(final String filePath, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDelete, filePath);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteAllByAppId(final String appId, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAllByAppId, appId);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // With no arguments this statement empties the whole table for every appId.
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAll);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insertProcess(final RefreshHashEntity refreshHashEntity, final Continuation<? super Unit> $completion) {
        // Runs the interface's default insertProcess inside a suspending Room transaction, so
        // every DAO call it makes commits together or rolls back together.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> RefreshHashDao.super.insertProcess(refreshHashEntity, __cont), $completion);
    }

    @Override
    public Object insertAll(final String refreshHashString, final String appId, final String serverUrl, final Continuation<? super Unit> $completion) {
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> RefreshHashDao.super.insertAll(refreshHashString, appId, serverUrl, __cont), $completion);
    }

    @Override
    public Object getRefreshDataSet(final String appId, final Continuation<? super SparseArray<String>> $completion) {
        // The read runs in a transaction too, so the calls inside the default body see one
        // consistent state of the table.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> RefreshHashDao.super.getRefreshDataSet(appId, __cont), $completion);
    }

    /**
     * Empty, because every column maps straight to a long or a string without a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
