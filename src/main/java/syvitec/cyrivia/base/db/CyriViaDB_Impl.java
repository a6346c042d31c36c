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

import j3.e_2;
import l3.g_2;
import l3.h_2;

public final class CyriViaDB_Impl extends CyriViaDB {
    private volatile AssetZipDao _assetZipDao;

    private volatile LocalResourceDao _localResourceDao;

    private volatile RefreshHashDao _refreshHashDao;

    private volatile UserResourceDao _userResourceDao;

    @Override
    protected h_2 createOpenHelper(DatabaseConfiguration configuration) {
        // Version 7 and the identity hash passed below must match the hash written into
        // room_master_table in createAllTables, or Room treats the schema as changed.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
                @Override
                public void createAllTables(g_2 db) {
                    // These definitions must stay in step with onValidateSchema; any column, type
                    // or key change there without a matching change here fails validation on open.
                    db.o("CREATE TABLE IF NOT EXISTS `AssetZip` (`file_path` TEXT NOT NULL, `file_hash` TEXT NOT NULL, `server_context_path` TEXT NOT NULL, `appId` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
                    db.o("CREATE TABLE IF NOT EXISTS `LocalResource` (`file` TEXT NOT NULL, `hash` TEXT NOT NULL, `server_context_path` TEXT NOT NULL, `appId` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, PRIMARY KEY(`file`))");
                    db.o("CREATE TABLE IF NOT EXISTS `RefreshHashTable` (`idx` INTEGER PRIMARY KEY AUTOINCREMENT, `refresh_hash_path` TEXT NOT NULL, `refresh_hash_value` TEXT NOT NULL, `appId` TEXT NOT NULL, `server_url` TEXT NOT NULL)");
                    db.o("CREATE TABLE IF NOT EXISTS `UserResource` (`idx` INTEGER PRIMARY KEY AUTOINCREMENT, `rootPath` TEXT NOT NULL, `path` TEXT NOT NULL, `hash` TEXT NOT NULL, `requestType` INTEGER NOT NULL, `appId` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `absolutePath` TEXT NOT NULL)");
                    db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                    // Row 42 is the single fixed row Room reads back; INSERT OR REPLACE keeps
                    // re-running this idempotent.
                    db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2bdcd0da7f5da965d2cfa9c43de57dd0')");
                }

                @Override
                public void dropAllTables(g_2 db) {
                    // room_master_table is left in place; only the four entity tables are dropped
                    // before the callbacks run.
                    db.o("DROP TABLE IF EXISTS `AssetZip`");
                    db.o("DROP TABLE IF EXISTS `LocalResource`");
                    db.o("DROP TABLE IF EXISTS `RefreshHashTable`");
                    db.o("DROP TABLE IF EXISTS `UserResource`");
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.b(db);
                        }
                    }
                }

                @Override
                public void onCreate(g_2 db) {
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.a(db);
                        }
                    }
                }

                @Override
                public void onOpen(g_2 db) {
                    // The database is stored and the invalidation tracker set up before user
                    // callbacks run, so callbacks see a fully initialised instance.
                    CyriViaDB_Impl.this.mDatabase = db;
                    CyriViaDB_Impl.this.internalInitInvalidationTracker(db);
                    if (CyriViaDB_Impl.this.mCallbacks != null) {
                        for (RoomDatabase.Callback callback : CyriViaDB_Impl.this.mCallbacks) {
                            callback.c(db);
                        }
                    }
                }

                @Override
                public void onPostMigrate(g_2 db) {
                }

                @Override
                public void onPreMigrate(g_2 db) {
                    j3.b_2.b(db);
                }

                @Override
                public RoomOpenHelper.ValidationResult onValidateSchema(g_2 db) {
                    // Each expected map is sized to its table's column count (4, 5, 5, 8) and must
                    // list every column created above.
                    HashMap assetZipColumns = new HashMap(4);
                    assetZipColumns.put("file_path", new e_2.a_2("file_path", "TEXT", true, 1, null, 1));
                    assetZipColumns.put("file_hash", new e_2.a_2("file_hash", "TEXT", true, 0, null, 1));
                    assetZipColumns.put("server_context_path", new e_2.a_2("server_context_path", "TEXT", true, 0, null, 1));
                    assetZipColumns.put("appId", new e_2.a_2("appId", "TEXT", true, 0, null, 1));
                    e_2 assetZipExpected = new e_2("AssetZip", assetZipColumns, new HashSet(0), new HashSet(0));
                    e_2 assetZipFound = e_2.a(db, "AssetZip");
                    // Validation stops at the first mismatching table, so later tables are not
                    // reported until this one matches.
                    if (!assetZipExpected.equals(assetZipFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "AssetZip(syvitec.cyrivia.base.db.entity.AssetZipEntity).\n Expected:\n" + assetZipExpected + "\n" + " Found:\n" + assetZipFound);
                    }
                    HashMap localResourceColumns = new HashMap(5);
                    localResourceColumns.put("file", new e_2.a_2("file", "TEXT", true, 1, null, 1));
                    localResourceColumns.put("hash", new e_2.a_2("hash", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("server_context_path", new e_2.a_2("server_context_path", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("appId", new e_2.a_2("appId", "TEXT", true, 0, null, 1));
                    localResourceColumns.put("serverUrl", new e_2.a_2("serverUrl", "TEXT", true, 0, null, 1));
                    e_2 localResourceExpected = new e_2("LocalResource", localResourceColumns, new HashSet(0), new HashSet(0));
                    e_2 localResourceFound = e_2.a(db, "LocalResource");
                    if (!localResourceExpected.equals(localResourceFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "LocalResource(syvitec.cyrivia.base.db.entity.LocalResourceEntity).\n Expected:\n" + localResourceExpected + "\n" + " Found:\n" + localResourceFound);
                    }
                    HashMap refreshHashColumns = new HashMap(5);
                    refreshHashColumns.put("idx", new e_2.a_2("idx", "INTEGER", false, 1, null, 1));
                    refreshHashColumns.put("refresh_hash_path", new e_2.a_2("refresh_hash_path", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("refresh_hash_value", new e_2.a_2("refresh_hash_value", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("appId", new e_2.a_2("appId", "TEXT", true, 0, null, 1));
                    refreshHashColumns.put("server_url", new e_2.a_2("server_url", "TEXT", true, 0, null, 1));
                    e_2 refreshHashExpected = new e_2("RefreshHashTable", refreshHashColumns, new HashSet(0), new HashSet(0));
                    e_2 refreshHashFound = e_2.a(db, "RefreshHashTable");
                    if (!refreshHashExpected.equals(refreshHashFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "RefreshHashTable(syvitec.cyrivia.base.db.entity.RefreshHashEntity).\n Expected:\n" + refreshHashExpected + "\n" + " Found:\n" + refreshHashFound);
                    }
                    HashMap userResourceColumns = new HashMap(8);
                    userResourceColumns.put("idx", new e_2.a_2("idx", "INTEGER", false, 1, null, 1));
                    userResourceColumns.put("rootPath", new e_2.a_2("rootPath", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("path", new e_2.a_2("path", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("hash", new e_2.a_2("hash", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("requestType", new e_2.a_2("requestType", "INTEGER", true, 0, null, 1));
                    userResourceColumns.put("appId", new e_2.a_2("appId", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("serverUrl", new e_2.a_2("serverUrl", "TEXT", true, 0, null, 1));
                    userResourceColumns.put("absolutePath", new e_2.a_2("absolutePath", "TEXT", true, 0, null, 1));
                    e_2 userResourceExpected = new e_2("UserResource", userResourceColumns, new HashSet(0), new HashSet(0));
                    e_2 userResourceFound = e_2.a(db, "UserResource");
                    if (!userResourceExpected.equals(userResourceFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "UserResource(syvitec.cyrivia.base.db.entity.UserResourceEntity).\n Expected:\n" + userResourceExpected + "\n" + " Found:\n" + userResourceFound);
                    }
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }, "2bdcd0da7f5da965d2cfa9c43de57dd0", "2e7fbcd95ebd059efc4535b6f1ea3fcf");
        // Builds the helper from the configuration's fields with this delegate as its callback.
        return configuration.c.a(h_2.b_2.a(configuration.a).d(configuration.b).c(openHelper).b());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Every entity table must be named here, or observers of that table are never notified of
        // changes; both maps are empty because no views or shadow tables exist.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "AssetZip", "LocalResource", "RefreshHashTable", "UserResource");
    }

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming block on disk I/O, so calling this from the main thread is
        // rejected.
        super.assertNotMainThread();
        g_2 database = super.getOpenHelper().W();
        // All four deletes share one transaction, so a failure partway leaves every table
        // unchanged.
        try {
            super.beginTransaction();
            database.o("DELETE FROM `AssetZip`");
            database.o("DELETE FROM `LocalResource`");
            database.o("DELETE FROM `RefreshHashTable`");
            database.o("DELETE FROM `UserResource`");
            super.setTransactionSuccessful();
        } finally {
            // Runs whether or not the deletes succeeded, so the transaction is always closed
            // before the checkpoint.
            super.endTransaction();
            // The checkpoint result cursor is closed at once; only its side effect on the
            // write-ahead log is wanted.
            database.X("PRAGMA wal_checkpoint(FULL)").close();
            if (!database.q0()) {
                // SQLite refuses VACUUM inside an open transaction, which is why it comes after
                // endTransaction.
                database.o("VACUUM");
            }
        }
    }

    @Override // syvitec.cyrivia.base.db.CyriViaDB
    public AssetZipDao assetZipDao() {
        AssetZipDao dao;
        // Lock-free fast path; the field is volatile, so a non-null read sees a fully built DAO.
        if (this._assetZipDao != null) {
            return this._assetZipDao;
        }
        // Re-checked under the lock so two racing callers create only one instance.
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
        // Same double-checked lazy creation as assetZipDao.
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
        // Same double-checked lazy creation as assetZipDao.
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
        // Same double-checked lazy creation as assetZipDao.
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
        // Keyed by DAO interface; Room checks each listed converter was supplied when the database
        // is built.
        HashMap converters = new HashMap();
        converters.put(AssetZipDao.class, AssetZipDao_Impl.getRequiredConverters());
        converters.put(LocalResourceDao.class, LocalResourceDao_Impl.getRequiredConverters());
        converters.put(RefreshHashDao.class, RefreshHashDao_Impl.getRequiredConverters());
        converters.put(UserResourceDao.class, UserResourceDao_Impl.getRequiredConverters());
        return converters;
    }

    @Override
    public List<i3.b_2> getAutoMigrations(Map<Class<? extends i3.a_2>, i3.a_2> map) {
        // No auto-migrations are declared, so upgrades rely only on migrations supplied in the
        // configuration.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends i3.a_2>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }
}
