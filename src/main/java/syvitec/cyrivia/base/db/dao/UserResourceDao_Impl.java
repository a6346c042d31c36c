/*
 * Room data access for the UserResource table, with one row per resource holding its root path,
 * path, hash, request type, appId, server url and absolute path. Each method suspends through
 * CoroutinesRoom.execute. Writes run in a transaction, while getAll runs as a cancellable query on
 * a pooled statement that it releases at the end. The two delete statements are compiled once in
 * the constructor and reused. insertAll runs the interface's default body inside one
 * withTransaction, so the calls it makes commit or roll back together.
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

import syvitec.cyrivia.base.db.entity.UserResourceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class UserResourceDao_Impl implements UserResourceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<UserResourceEntity> __insertionAdapterOfUserResourceEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllByAppId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public UserResourceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserResourceEntity = new EntityInsertionAdapter<UserResourceEntity>(__db) {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE lets a row whose key or unique value already exists overwrite
                // the old one. bind() fills the eight placeholders in this column order.
                return "INSERT OR REPLACE INTO `UserResource` (`idx`,`rootPath`,`path`,`hash`,`requestType`,`appId`,`serverUrl`,`absolutePath`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, UserResourceEntity entity) {
                // A null idx lets AUTOINCREMENT choose the key.
                if (entity.getIdx() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getIdx());
                }
                statement.bindString(2, entity.getRootPath());
                statement.bindString(3, entity.getPath());
                statement.bindString(4, entity.getHash());
                // requestType is an Int widened to long for SQLite, and getAll reads it back with
                // getInt.
                statement.bindLong(5, entity.getRequestType());
                statement.bindString(6, entity.getAppId());
                statement.bindString(7, entity.getServerUrl());
                statement.bindString(8, entity.getAbsolutePath());
            }
        };
        this.__preparedStmtOfDeleteAllByAppId = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                // This delete needs an exact appId match, letter case included.
                return "DELETE FROM `UserResource` WHERE `appId` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `UserResource`";
            }
        };
    }

    @Override
    public Object insert(final List<UserResourceEntity> dataArr, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // The whole list is written in one transaction, so a failure partway leaves none of it
            // stored, and an empty list writes nothing.
            __db.runInTransaction(() -> __insertionAdapterOfUserResourceEntity.insert(dataArr));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object getAll(final Continuation<? super List<UserResourceEntity>> $completion) {
        // This query binds no arguments and has no ORDER BY, so rows come back in whatever order
        // SQLite returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `UserResource`", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Columns are looked up by name because SELECT * gives no fixed order. A missing
                // column throws rather than filling the wrong field.
                final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
                final int _cursorIndexOfRootPath = CursorUtil.getColumnIndexOrThrow(_cursor, "rootPath");
                final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
                final int _cursorIndexOfRequestType = CursorUtil.getColumnIndexOrThrow(_cursor, "requestType");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
                final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
                final int _cursorIndexOfAbsolutePath = CursorUtil.getColumnIndexOrThrow(_cursor, "absolutePath");
                // The list is sized from the row count so it need not grow while rows are added.
                final List<UserResourceEntity> _result = new ArrayList<UserResourceEntity>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    // absolutePath is not a constructor argument, so it is set on the built item
                    // afterwards. Without that step the item would keep the absolutePath the
                    // entity starts with, not the stored one.
                    final UserResourceEntity _item = new UserResourceEntity(
                            _cursor.isNull(_cursorIndexOfIdx) ? null : _cursor.getLong(_cursorIndexOfIdx),
                            _cursor.getString(_cursorIndexOfRootPath),
                            _cursor.getString(_cursorIndexOfPath),
                            _cursor.getString(_cursorIndexOfHash),
                            _cursor.getInt(_cursorIndexOfRequestType),
                            _cursor.getString(_cursorIndexOfAppId),
                            _cursor.getString(_cursorIndexOfServerUrl));
                    _item.setAbsolutePath(_cursor.getString(_cursorIndexOfAbsolutePath));
                    _result.add(_item);
                }
                return _result;
            } finally {
                _cursor.close();
                // The pooled query returns to Room's pool here, on both success and exception.
                _statement.release();
            }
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
            // Clears the rows of every appId, not just one.
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAll);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insertAll(final String appId, final List<UserResourceEntity> dataArr, final Continuation<? super Unit> $completion) {
        // Runs the interface's default insertAll inside a suspending Room transaction, so all the
        // calls it makes commit or roll back as one.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> UserResourceDao.super.insertAll(appId, dataArr, __cont), $completion);
    }

    /**
     * Empty, because every column maps straight to a long, int or string.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
