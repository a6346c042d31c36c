/*
 * Stores rows of the LocalResource table for LocalResourceDao; each row holds a file, hash, server
 * context path, app id and server URL. Every call suspends through CoroutinesRoom. The single-row
 * and list inserts share one INSERT OR REPLACE adapter, getAllFilePath returns only the file
 * column, and the two deletes reuse prepared statements run by DaoStatements.executeUpdateDelete.
 * insertProcess runs the interface's default logic inside one Room transaction, so everything it
 * does through this object commits together or rolls back together.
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
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import syvitec.cyrivia.base.db.entity.LocalResourceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LocalResourceDao_Impl implements LocalResourceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LocalResourceEntity> __insertionAdapterOfLocalResourceEntity;

    /**
     * Exact, case-sensitive match on appId.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllByAppId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public LocalResourceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocalResourceEntity = new EntityInsertionAdapter<LocalResourceEntity>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `LocalResource` (`file`,`hash`,`server_context_path`,`appId`,`serverUrl`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, LocalResourceEntity entity) {
                // Positions follow the INSERT column list, 1 to 5. The entity's file path goes
                // into the column named file, and a null value makes bindString throw
                // IllegalArgumentException.
                statement.bindString(1, entity.getFilePath());
                statement.bindString(2, entity.getHash());
                statement.bindString(3, entity.getServerContextPath());
                statement.bindString(4, entity.getAppId());
                statement.bindString(5, entity.getServerUrl());
            }
        };
        this.__preparedStmtOfDeleteAllByAppId = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `LocalResource` WHERE `appId` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `LocalResource`";
            }
        };
    }

    @Override
    public Object insert(final ArrayList<LocalResourceEntity> dataList, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // The list is written in one transaction, so if any row fails, none of the list stays
            // stored.
            __db.runInTransaction(() -> __insertionAdapterOfLocalResourceEntity.insert(dataList));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insert(final LocalResourceEntity localResourceEntity, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // A single row also goes through runInTransaction, in the same way as the list
            // overload.
            __db.runInTransaction(() -> __insertionAdapterOfLocalResourceEntity.insert(localResourceEntity));
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object getAllFilePath(final Continuation<? super List<String>> $completion) {
        // Selects a single column, so the loop below reads index 0 instead of looking the column
        // up by name.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `file` FROM `LocalResource`", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // Paths come back in the order SQLite returns them. With no ORDER BY, that order
                // is not fixed. An empty table gives an empty list.
                final List<String> _result = new ArrayList<String>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    _result.add(_cursor.getString(0));
                }
                return _result;
            } finally {
                _cursor.close();
                // Returns the query to Room's pool even when reading fails; it must not be used
                // after this.
                _statement.release();
            }
        }, $completion);
    }

    @Override
    public Object deleteAllByAppId(final String appId, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // Blocking delete on Room's transaction dispatcher; the number of deleted rows is not
            // returned to the caller.
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAllByAppId, appId);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, () -> {
            // Removes the rows of every app, and the deleted count from DaoStatements is not
            // passed on.
            DaoStatements.executeUpdateDelete(__db, __preparedStmtOfDeleteAll);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object insertProcess(final ArrayList<LocalResourceEntity> dataList, final String appId, final Continuation<? super Unit> $completion) {
        // Runs the interface's default insertProcess inside withTransaction, so its DAO calls
        // share one transaction and roll back together on an exception.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> LocalResourceDao.super.insertProcess(dataList, appId, __cont), $completion);
    }

    /**
     * No type converters are needed, because all five columns are plain strings.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
