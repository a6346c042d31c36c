/*
 * Implements the CyriVia Room database. It creates and validates four tables (AssetZip,
 * LocalResource, RefreshHashTable, UserResource) plus Room's master table, and hands out one DAO
 * per table. createOpenHelper wraps a RoomOpenHelper delegate in the configured SQLite helper
 * factory, so table creation, schema checks, destructive drops and open callbacks all run through
 * that delegate when the file is opened. Each DAO is built lazily on first request and shared by
 * later callers. The table list appears separately in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so adding or renaming a table
 * means editing each of them together.
 */
package syvitec.cyrivia.base.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import syvitec.cyrivia.base.db.dao.AssetZipDao;
import syvitec.cyrivia.base.db.dao.AssetZipDao_Impl;
import syvitec.cyrivia.base.db.dao.LocalResourceDao;
import syvitec.cyrivia.base.db.dao.LocalResourceDao_Impl;
import syvitec.cyrivia.base.db.dao.RefreshHashDao;
import syvitec.cyrivia.base.db.dao.RefreshHashDao_Impl;
import syvitec.cyrivia.base.db.dao.UserResourceDao;
import syvitec.cyrivia.base.db.dao.UserResourceDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class CyriViaDB_Impl extends CyriViaDB {
    /**
     * Cached DAO; volatile so a thread reading it outside the lock in assetZipDao sees a fully
     * constructed instance. The three fields below follow the same rule.
     */
    private volatile AssetZipDao _assetZipDao;

    private volatile LocalResourceDao _localResourceDao;

    private volatile RefreshHashDao _refreshHashDao;

    private volatile UserResourceDao _userResourceDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built with schema version 7. RoomOpenHelper compares that version and
        // the identity hash below with what the file already holds, then picks creation, migration
        // or a destructive drop.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
                @Override
                public void createAllTables(SupportSQLiteDatabase db) {
                    // file_path is the primary key, so at most one AssetZip row exists per path.
                    // LocalResource below is likewise keyed by file.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `AssetZip` (`file_path` TEXT NOT NULL, `file_hash` TEXT NOT NULL, `server_context_path` TEXT NOT NULL, `appId` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
                    db.execSQL("CREATE TABLE IF NOT EXISTS `LocalResource` (`file` TEXT NOT NULL, `hash` TEXT NOT NULL, `server_context_path` TEXT NOT NULL, `appId` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, PRIMARY KEY(`file`))");
                    // idx has no NOT NULL, so SQLite assigns it on insert. The validation step
                    // therefore expects notNull false for this column.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `RefreshHashTable` (`idx` INTEGER PRIMARY KEY AUTOINCREMENT, `refresh_hash_path` TEXT NOT NULL, `refresh_hash_value` TEXT NOT NULL, `appId` TEXT NOT NULL, `server_url` TEXT NOT NULL)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS `UserResource` (`idx` INTEGER PRIMARY KEY AUTOINCREMENT, `rootPath` TEXT NOT NULL, `path` TEXT NOT NULL, `hash` TEXT NOT NULL, `requestType` INTEGER NOT NULL, `appId` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `absolutePath` TEXT NOT NULL)");
                    // The master table stores the identity hash. The string inserted here must
                    // match the first hash passed to RoomOpenHelper, or the next open treats the
                    // schema as changed.
                    db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                    db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2bdcd0da7f5da965d2cfa9c43de57dd0')");
                }

                // Runs when Room falls back to a destructive migration. Tables are dropped before
                // the callbacks run, so onDestructiveMigration sees an empty schema.
                @Override
                public void dropAllTables(SupportSQLiteDatabase db) {
                    db.execSQL("DROP TABLE IF EXISTS `AssetZip`");
                    db.execSQL("DROP TABLE IF EXISTS `LocalResource`");
                    db.execSQL("DROP TABLE IF EXISTS `RefreshHashTable`");
                    db.execSQL("DROP TABLE IF EXISTS `UserResource`");
                    // mCallbacks may be null when no callbacks were registered, hence the check
                    // here and in onCreate and onOpen.
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.onDestructiveMigration(db);
                        }
                    }
                }

                @Override
                public void onCreate(SupportSQLiteDatabase db) {
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.onCreate(db);
                        }
                    }
                }

                @Override
                public void onOpen(SupportSQLiteDatabase db) {
                    // mDatabase is assigned before the tracker is initialised and before user
                    // callbacks run, so both can already query through this database.
                    CyriViaDB_Impl.this.mDatabase = db;
                    CyriViaDB_Impl.this.internalInitInvalidationTracker(db);
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.onOpen(db);
                        }
                    }
                }

                // Nothing to restore after migrating; only onPreMigrate has work.
                @Override
                public void onPostMigrate(SupportSQLiteDatabase db) {
                }

                @Override
                public void onPreMigrate(SupportSQLiteDatabase db) {
                    // FTS sync triggers are removed before migrations run so they cannot fire
                    // against tables being altered. This schema defines no FTS tables.
                    DBUtil.dropFtsSyncTriggers(db);
                }

                // Checks each table in a fixed order and returns on the first mismatch. The
                // failure message names the table, its entity class, and the expected and found
                // layouts, so a schema drift error points to one table at a time.
                @Override
                public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                    HashMap assetZipColumns = new HashMap(4);
                    // Arguments are name, type, notNull, primary key position (1 = first key
                    // column, 0 = not a key), default value and origin. file_path is therefore a
                    // non-null first key column with no default.
                    assetZipColumns.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, 1));
                    assetZipColumns.put("file_hash", new TableInfo.Column("file_hash", "TEXT", true, 0, null, 1));
                    assetZipColumns.put("server_context_path", new TableInfo.Column("server_context_path", "TEXT", true, 0, null, 1));
                    assetZipColumns.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                    // The two empty sets mean the table must have no foreign keys and no indices.
                    // An index added to the file without adding it here would fail validation.
                    TableInfo assetZipExpected = new TableInfo("AssetZip", assetZipColumns, new HashSet(0), new HashSet(0));
                    TableInfo assetZipFound = TableInfo.read(db, "AssetZip");
                    if (!assetZipExpected.equals(assetZipFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "AssetZip(syvitec.cyrivia.base.db.entity.AssetZipEntity).\n Expected:\n" + assetZipExpected + "\n" + " Found:\n" + assetZipFound);
                    }
                    HashMap localResourceColumns = new HashMap(5);
                    localResourceColumns.put("file", new TableInfo.Column("file", "TEXT", true, 1, null, 1));
                    localResourceColumns.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("server_context_path", new TableInfo.Column("server_context_path", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, null, 1));
                    TableInfo localResourceExpected = new TableInfo("LocalResource", localResourceColumns, new HashSet(0), new HashSet(0));
                    TableInfo localResourceFound = TableInfo.read(db, "LocalResource");
                    if (!localResourceExpected.equals(localResourceFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "LocalResource(syvitec.cyrivia.base.db.entity.LocalResourceEntity).\n Expected:\n" + localResourceExpected + "\n" + " Found:\n" + localResourceFound);
                    }
                    HashMap refreshHashColumns = new HashMap(5);
                    // INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL reads back as notNull
                    // false, key position 1. This matches the CREATE statement for
                    // RefreshHashTable.
                    refreshHashColumns.put("idx", new TableInfo.Column("idx", "INTEGER", false, 1, null, 1));
                    refreshHashColumns.put("refresh_hash_path", new TableInfo.Column("refresh_hash_path", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("refresh_hash_value", new TableInfo.Column("refresh_hash_value", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("server_url", new TableInfo.Column("server_url", "TEXT", true, 0, null, 1));
                    TableInfo refreshHashExpected = new TableInfo("RefreshHashTable", refreshHashColumns, new HashSet(0), new HashSet(0));
                    TableInfo refreshHashFound = TableInfo.read(db, "RefreshHashTable");
                    if (!refreshHashExpected.equals(refreshHashFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "RefreshHashTable(syvitec.cyrivia.base.db.entity.RefreshHashEntity).\n Expected:\n" + refreshHashExpected + "\n" + " Found:\n" + refreshHashFound);
                    }
                    HashMap userResourceColumns = new HashMap(8);
                    userResourceColumns.put("idx", new TableInfo.Column("idx", "INTEGER", false, 1, null, 1));
                    userResourceColumns.put("rootPath", new TableInfo.Column("rootPath", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("requestType", new TableInfo.Column("requestType", "INTEGER", true, 0, null, 1));
                    userResourceColumns.put("appId", new TableInfo.Column("appId", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("absolutePath", new TableInfo.Column("absolutePath", "TEXT", true, 0, null, 1));
                    TableInfo userResourceExpected = new TableInfo("UserResource", userResourceColumns, new HashSet(0), new HashSet(0));
                    TableInfo userResourceFound = TableInfo.read(db, "UserResource");
                    if (!userResourceExpected.equals(userResourceFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "UserResource(syvitec.cyrivia.base.db.entity.UserResourceEntity).\n Expected:\n" + userResourceExpected + "\n" + " Found:\n" + userResourceFound);
                    }
                    // Reached only if all four tables match exactly.
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }, "2bdcd0da7f5da965d2cfa9c43de57dd0", "2e7fbcd95ebd059efc4535b6f1ea3fcf");
        // The SQLite helper is opened under the configured file name, with the RoomOpenHelper as
        // its callback, so every lifecycle event above passes through the delegate.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views. Observers can only watch the four
        // named tables, so a new table must be added here to be tracked.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "AssetZip", "LocalResource", "RefreshHashTable", "UserResource");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the deletes and VACUUM below can block.
        super.assertNotMainThread();
        SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes share one transaction, so either every table is emptied or, on an
            // exception, none is.
            super.beginTransaction();
            database.execSQL("DELETE FROM `AssetZip`");
            database.execSQL("DELETE FROM `LocalResource`");
            database.execSQL("DELETE FROM `RefreshHashTable`");
            database.execSQL("DELETE FROM `UserResource`");
            super.setTransactionSuccessful();
        } finally {
            // This runs even if a delete failed. The checkpoint flushes the write-ahead log into
            // the main file before compaction.
            super.endTransaction();
            database.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open, for example when this is called from inside another
            // transaction.
            if (!database.inTransaction()) {
                database.execSQL("VACUUM");
            }
        }
    }

    @Override // syvitec.cyrivia.base.db.CyriViaDB
    public AssetZipDao assetZipDao() {
        AssetZipDao dao;
        // Fast path without locking once the DAO exists; the volatile read makes this safe to
        // return.
        if (this._assetZipDao != null) {
            return this._assetZipDao;
        }
        // The second null check under the lock stops two racing threads from each creating a DAO.
        // Every caller gets the same instance for the life of this database object.
        synchronized (this) {
            if (this._assetZipDao == null) {
                this._assetZipDao = new AssetZipDao_Impl(this);
            }
            dao = this._assetZipDao;
        }
        return dao;
    }

    @Override // syvitec.cyrivia.base.db.CyriViaDB
    public LocalResourceDao localResourceDao() {
        LocalResourceDao dao;
        if (this._localResourceDao != null) {
            return this._localResourceDao;
        }
        synchronized (this) {
            if (this._localResourceDao == null) {
                this._localResourceDao = new LocalResourceDao_Impl(this);
            }
            dao = this._localResourceDao;
        }
        return dao;
    }

    @Override // syvitec.cyrivia.base.db.CyriViaDB
    public RefreshHashDao refreshHashDao() {
        RefreshHashDao dao;
        if (this._refreshHashDao != null) {
            return this._refreshHashDao;
        }
        synchronized (this) {
            if (this._refreshHashDao == null) {
                this._refreshHashDao = new RefreshHashDao_Impl(this);
            }
            dao = this._refreshHashDao;
        }
        return dao;
    }

    @Override // syvitec.cyrivia.base.db.CyriViaDB
    public UserResourceDao userResourceDao() {
        UserResourceDao dao;
        if (this._userResourceDao != null) {
            return this._userResourceDao;
        }
        synchronized (this) {
            if (this._userResourceDao == null) {
                this._userResourceDao = new UserResourceDao_Impl(this);
            }
            dao = this._userResourceDao;
        }
        return dao;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap converters = new HashMap();
        converters.put(AssetZipDao.class, AssetZipDao_Impl.getRequiredConverters());
        converters.put(LocalResourceDao.class, LocalResourceDao_Impl.getRequiredConverters());
        converters.put(RefreshHashDao.class, RefreshHashDao_Impl.getRequiredConverters());
        converters.put(UserResourceDao.class, UserResourceDao_Impl.getRequiredConverters());
        return converters;
    }

    @Override
    public List<androidx.room.migration.Migration> getAutoMigrations(Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> map) {
        // No automatic migrations are declared, so any version change from 7 must come from
        // migrations supplied in the configuration or from a destructive fallback.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because there are no automatic migrations needing specs.
        return new HashSet();
    }
}
