package syvitec.cyrivia.base.db.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Runs the UPDATE/DELETE statements of the DAO implementations: the values are bound in order as
 * parameters and the statement runs inside one transaction. Blocking; the DAOs call it from
 * CoroutinesRoom.
 */
final class DaoStatements {
    private DaoStatements() {
    }

    static int executeUpdateDelete(RoomDatabase db, SharedSQLiteStatement preparedStmt, String... args) {
        final SupportSQLiteStatement stmt = preparedStmt.acquire();
        for (int i = 0; i < args.length; i++) {
            stmt.bindString(i + 1, args[i]);
        }
        try {
            db.beginTransaction();
            try {
                final int rows = stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
                return rows;
            } finally {
                db.endTransaction();
            }
        } finally {
            preparedStmt.release(stmt);
        }
    }
}
