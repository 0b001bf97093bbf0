package com.soldevo.locale;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.SystemClock;

import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Implementation of an SQLite database helper.
 */
public final class LocaleDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLLite database file.
     */
    private static final String DATABASE_NAME = "locale.sqlite"; //$NON-NLS-1$

    /**
     * Filename of the compressed XML backup file.
     */
    private static final String BACKUP_FILENAME = "backup.xml.gz"; //$NON-NLS-1$

    /**
     * If upgrade requires vacuuming the database.
     */
    private boolean needsVacuum = false;

    /**
     * Reference to the app context.
     */
    private final Context context;

    /**
     * Creates a new instance of LocaleDatabaseHelper.
     *
     * @param context the context to which the persistence is associated
     * @param databaseName the name of the database
     * @param version the version of the schema to create
     */
    public LocaleDatabaseHelper(
            final Context context,
            final String databaseName,
            final int version) {
        super(context, databaseName, null, version);

        this.context = context;
    }

    /**
     * Attempts to restore the database from the backup file.  This
     * should only be called by {@link #getWritableDatabase()} if opening the
     * database fails.
     * <p>
     * This method will delete the corrupt database, restore an uncorrupt
     * database from the backup file, and return a new SQLite database
     * connection pointing to the uncorrupt database.
     *
     * @return A connection to the uncorrupt database.  May be null.
     */
    private SQLiteDatabase restoreFromBackup() {
        // The repair path is gated by a config flag that defaults to true. When the flag is off,
        // an open failure ends in a RuntimeException and the database file is left in place.
        if (LocaleApplication.getCache(context).getConfiguration().genericConfig.getBoolean("GCC7DlUqYhMz3IrQZ4f0NTvvC", true)) { //$NON-NLS-1$
            final File backupFile = context.getFileStreamPath(BACKUP_FILENAME);

            // This check comes before any deletion, so a missing backup never costs the existing
            // database file.
            if (!backupFile.exists()) {
                throw new RuntimeException("Error opening database.  Also couldn't delete database."); //$NON-NLS-1$
            }

            SQLiteDatabase retval = null;

            // deleteDatabase returns false when the file could not be removed. In that case no new
            // connection is opened and null is returned, and getWritableDatabase turns that null
            // into an exception.
            final boolean dbDeleted = context.deleteDatabase(DATABASE_NAME);

            if (dbDeleted) {
                /*
                 * Need to manually open a new database connection
                 */
                retval = super.getWritableDatabase();

                /*
                 * Restore the backup file
                 */
                InputStream in = null;
                try {
                    // If the backup is not a readable regular file, the new empty database is
                    // returned without a restore.
                    if (backupFile.exists() && backupFile.isFile() && backupFile.canRead()) {

                        in = context.openFileInput(BACKUP_FILENAME);
                        in = new GZIPInputStream(new BufferedInputStream(in));

                        // Only IOException is caught below. Any other failure from the restore
                        // reaches the caller after the old database has already been deleted and
                        // recreated empty.
                        SituationBackup.restoreBackup(context, in);

                        PluginUtils.checkNotMonkey(this.context);
                        new ErrorReporter(context, ServiceEndpoints.getApiKey(context)).reportMessage("ContentProvider: Successfully repaired database", null); //$NON-NLS-1$
                    }
                } catch (final IOException e) {
                    /*
                     * The new, possibly empty, database is still returned
                     */
                } finally {
                    // Closing the GZIPInputStream also closes the buffered and file streams it
                    // wraps.
                    if (null != in) {
                        try {
                            in.close();
                        } catch (final IOException e) {
                            /*
                             * Ignore.
                             */
                        }
                    }
                }
            }

            return retval;
        } else {
            throw new RuntimeException("Error opening database");  //$NON-NLS-1$
        }
    }

    /**
     * Runs a statement through {@link SQLiteStatement#simpleQueryForString()}.
     *
     * @param db database to query against, must not be null
     * @param stringStatement the SQL statement to be executed. May not be null.
     * @return the result, or null.
     * @throws android.database.sqlite.SQLiteDoneException if the query returns zero rows
     */
    private static String queryForString(
            final SQLiteDatabase db,
            final String stringStatement) {
        if (null == db) {
            throw new IllegalArgumentException("db cannot be null"); //$NON-NLS-1$
        }
        if (null == stringStatement) {
            throw new IllegalArgumentException("stringStatement cannot be null"); //$NON-NLS-1$
        }

        SQLiteStatement st = null;
        // The statement is closed in every case: when the query returns, when it throws
        // SQLiteDoneException on zero rows, and when it fails otherwise.
        try {
            st = db.compileStatement(stringStatement);

            // Returns the first column of the first row only.
            return st.simpleQueryForString();
        } finally {
            if (null != st) {
                st.close();
            }
        }
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        /*
         * Sometimes the database gets corrupted.  Catch the error and attempt to repair the database.
         */
        SQLiteDatabase retval = null;

        // The method is synchronized so that two threads cannot run the retry and the
        // delete-and-restore sequence at the same time. The first failure is reported, then one
        // plain retry is made before falling back to the restore, which deletes the database file.
        try {
            retval = super.getWritableDatabase();
        } catch (final Exception e) {
            PluginUtils.checkNotMonkey(context);
            new ErrorReporter(context, ServiceEndpoints.getApiKey(context)).reportMessage("ContentProvider: Error opening database", null); //$NON-NLS-1$

            /*
             * Try to open again, and if that fails then restore from backup.
             */
            try {
                retval = super.getWritableDatabase();
                PluginUtils.checkNotMonkey(context);
                final ErrorReporter reporter = new ErrorReporter(context, ServiceEndpoints.getApiKey(context));
                reporter.reportMessage("ContentProvider: Open retry succeeded", null); //$NON-NLS-1$
                reporter.flush();
            } catch (final SQLiteDiskIOException disk) {
                /*
                 * Disk I/O error; restore from the backup file
                 */
                retval = restoreFromBackup();
            } catch (final Exception e2) {
                /*
                 * Last ditch attempt, restore from the Backup file
                 */
                retval = restoreFromBackup();
            }
        }

        // restoreFromBackup returns null when the broken file could not be deleted. Because of
        // this check, callers never receive null from this method.
        if (null == retval) {
            throw new RuntimeException();
        }

        return retval;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Rules kept by the schema below. Situation priority is UNIQUE, so only one row can hold
        // 2147483647, the priority that marks the defaults situation. enabled and is_active accept
        // only 0 or 1. Each situation has at most one metadata row, because situation_id is UNIQUE
        // there.
        if (null == db) {
            throw new IllegalArgumentException("db cannot be null"); //$NON-NLS-1$
        }

        /*
         * Create the core tables. Situations are created first, because the other tables refer to them.
         */
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER UNIQUE NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL CHECK(%s IN (%s, %s)));", //$NON-NLS-1$
                "situations", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "priority", //$NON-NLS-1$
                "name", //$NON-NLS-1$
                "enabled", //$NON-NLS-1$
                "enabled", //$NON-NLS-1$
                "0", //$NON-NLS-1$
                "1" //$NON-NLS-1$
                ));

        /*
         * Life cycle metadata
         */
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER REFERENCES %s(%s) UNIQUE NOT NULL, %s INTEGER NOT NULL CHECK(%s IN (%s, %s)));", //$NON-NLS-1$
                "situations_metadata", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "situation_id", //$NON-NLS-1$
                "situations", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "is_active", //$NON-NLS-1$
                "is_active", //$NON-NLS-1$
                "0", //$NON-NLS-1$
                "1" //$NON-NLS-1$
                ));

        // The metadata table is indexed on situation_id so that lookups by situation avoid a full
        // table scan.
        db.execSQL(String.format("CREATE INDEX situationmetadataindex ON %s(%s);", //$NON-NLS-1$
                "situations_metadata", //$NON-NLS-1$
                "situation_id" //$NON-NLS-1$
                ));

        // A situation may have many components, since situation_id is not UNIQUE here. type is 0
        // or 1; during an upgrade, 0 is matched against the condition registry and 1 against the
        // action registry.
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER REFERENCES %s(%s) NOT NULL, %s INTEGER NOT NULL CHECK(%s IN (%d, %d)), %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s BLOB NOT NULL);", //$NON-NLS-1$
                "components", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "situation_id", //$NON-NLS-1$
                "situations", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "type", //$NON-NLS-1$
                "type", //$NON-NLS-1$
                0,
                1,
                "package", //$NON-NLS-1$
                "activity_class", //$NON-NLS-1$
                "blurb", //$NON-NLS-1$
                "serialized_bundle" //$NON-NLS-1$
                ));

        db.execSQL(String.format("CREATE INDEX componentindex ON %s(%s);", //$NON-NLS-1$
                "components", //$NON-NLS-1$
                "situation_id" //$NON-NLS-1$
                ));

        // mac is UNIQUE, so there is one row per address. submitted is the only nullable column.
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT UNIQUE NOT NULL, %s LONG NOT NULL, %s LONG NOT NULL, %s LONG);", //$NON-NLS-1$
                "wifi", //$NON-NLS-1$
                "_id", //$NON-NLS-1$
                "mac", //$NON-NLS-1$
                "latitude", //$NON-NLS-1$
                "longitude", //$NON-NLS-1$
                "submitted")); //$NON-NLS-1$

        // These three triggers keep the defaults situation (priority 2147483647) free of type 0
        // components. They fire AFTER the change and count offending pairs across the whole join,
        // so RAISE(ABORT) undoes any statement that leaves such a pair behind.
        db.execSQL(String.format("CREATE TRIGGER check_update_component_defaults AFTER UPDATE ON %s FOR EACH ROW BEGIN SELECT RAISE(ABORT, 'Defaults cannot contain conditions') WHERE (%s) > 0; END;", //$NON-NLS-1$
                "components", //$NON-NLS-1$
                String.format("SELECT COUNT(*) FROM %s, %s WHERE %s.%s = %s.%s AND %s.%s = %d AND %s.%s = %d", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "situation_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "priority", //$NON-NLS-1$
                        2147483647L,
                        "components", //$NON-NLS-1$
                        "type", //$NON-NLS-1$
                        0
                        )));

        // Insert case: adding a type 0 component to the defaults situation aborts.
        db.execSQL(String.format("CREATE TRIGGER check_insert_component_defaults AFTER INSERT ON %s FOR EACH ROW BEGIN SELECT RAISE(ABORT, 'Defaults cannot contain conditions') WHERE (%s) > 0; END;", //$NON-NLS-1$
                "components", //$NON-NLS-1$
                String.format("SELECT COUNT(*) FROM %s, %s WHERE %s.%s = %s.%s AND %s.%s = %d AND %s.%s = %d", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "situation_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "priority", //$NON-NLS-1$
                        2147483647L,
                        "components", //$NON-NLS-1$
                        "type", //$NON-NLS-1$
                        0
                        )));

        // Situation case: moving a situation that already has type 0 components to priority
        // 2147483647 aborts as well.
        db.execSQL(String.format("CREATE TRIGGER check_update_situations_defaults AFTER UPDATE ON %s FOR EACH ROW BEGIN SELECT RAISE(ABORT, 'Defaults cannot contain conditions') WHERE (%s) > 0; END;", //$NON-NLS-1$
                "situations", //$NON-NLS-1$
                String.format("SELECT COUNT(*) FROM %s, %s WHERE %s.%s = %s.%s AND %s.%s = %d AND %s.%s = %d", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "components", //$NON-NLS-1$
                        "situation_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "_id", //$NON-NLS-1$
                        "situations", //$NON-NLS-1$
                        "priority", //$NON-NLS-1$
                        2147483647L,
                        "components", //$NON-NLS-1$
                        "type", //$NON-NLS-1$
                        0
                        )));
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onDowngrade(
            final SQLiteDatabase db,
            final int oldVersion,
            final int newVersion) {
        // A downgrade discards all data and rebuilds the current schema. Components and metadata
        // reference situations, so they are dropped before it. IF EXISTS lets this run on files
        // that lack some of the tables.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "components")); //$NON-NLS-1$ //$NON-NLS-2$
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "situations_metadata")); //$NON-NLS-1$ //$NON-NLS-2$
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "situations"));//$NON-NLS-1$ //$NON-NLS-2$
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "wifi")); //$NON-NLS-1$ //$NON-NLS-2$

        // In SQLite, dropping a table also drops its indexes and triggers, so the CREATE
        // statements in onCreate do not collide with leftovers.
        onCreate(db);
    }

    /**
     * Implementation of the interface method. On every open, do the following operations if necessary.
     * <ul>
     * <li>enable the database for foreign key constraints
     * <li>clean up old plug-ins that ship inside Locale
     * </ul>
     * {@inheritDoc}
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);

        DatabaseUtils.stringForQuery(db, "select sqlite_version()", null); //$NON-NLS-1$

        // foreign_keys is a per-connection SQLite setting and is off by default. It has to be set
        // on every open, or the REFERENCES clauses are not enforced.
        try {
            DatabaseUtils.stringForQuery(db, "PRAGMA foreign_keys;", null);  //$NON-NLS-1$
        } catch (final SQLiteDoneException e) {
            /*
             * The pragma returned no row.
             */
        }

        /*
         * Enable foreign key constraints every time.
         */
        db.execSQL("PRAGMA foreign_keys = ON;"); //$NON-NLS-1$

        try {
            DatabaseUtils.stringForQuery(db, "PRAGMA foreign_keys;", null); //$NON-NLS-1$
        } catch (final SQLiteDoneException e) {
            /*
             * The pragma returned no row.
             */
        }

        /*
         * Check the database integrity; the result is not acted upon
         */
        boolean isIntegral = false;
        if (PluginUtils.isHoneycombOrLater()) {
            isIntegral = db.isDatabaseIntegrityOk();
        } else {
            String quickCheck = queryForString(db, "PRAGMA integrity_check(1);"); //$NON-NLS-1$
            isIntegral = "ok".equals(quickCheck); //$NON-NLS-1$
        }

        // onUpgrade sets this flag. onOpen runs only after the upgrade transaction has committed,
        // and VACUUM cannot run inside a transaction, which is why it is done here. A failed
        // vacuum is reported but does not fail the open.
        if (needsVacuum) {
            try {
                db.execSQL("vacuum;"); //$NON-NLS-1$
            } catch (final Exception e) {
                ExceptionService.reportException(context, e, false);
            }
        }

        // If the package name cannot be read, the cache cleanup is skipped and the open still
        // succeeds.
        String currentPackage = null;
        try {
            currentPackage = context.getPackageName();
        } catch (final UnsupportedOperationException e) {
            /*
             * Package name is unavailable; the cleanup below is skipped.
             */
        }

        if (currentPackage != null) {
            /*
             * Without any location conditions, the location caches are not needed.
             */
            Cursor componentCursor = null;
            try {
                // Finds any component that uses this app's own location condition activity. Only
                // the row count matters, so only _id is fetched.
                componentCursor = db.query( //
                        "components", //$NON-NLS-1$
                        new String[] { //
                        "_id", //$NON-NLS-1$
                        }, //
                        String.format("%s = ? AND %s = ?", //$NON-NLS-1$
                                "package", //$NON-NLS-1$
                                "activity_class"), //$NON-NLS-1$
                        new String[] { //
                        currentPackage, //
                                "com.soldevo.locale.ui.activities.LocationConditionActivity" //$NON-NLS-1$
                        }, //
                        null, //
                        null, //
                        null);

                // When there is no such condition, the internal and external location cache
                // directories are deleted. The external directory may be null, and is then
                // skipped.
                if (componentCursor.getCount() == 0) {
                    // clear cache and external repositories
                    final File cacheFile = LocaleHelper.getCacheSubDirectory(context, "com.skyhookwireless.xps"); //$NON-NLS-1$
                    final File externalFile = LocaleHelper.getExternalSubDirectory(context, "com.skyhookwireless.xps", false); //$NON-NLS-1$

                    LocaleHelper.deleteRecursively(cacheFile);
                    if (null != externalFile) {
                        LocaleHelper.deleteRecursively(externalFile);
                    }
                }

            } finally {
                if (null != componentCursor) {
                    componentCursor.close();
                }
            }
        }
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int,
     *      int)
     */
    @Override
    public void onUpgrade(
            final SQLiteDatabase db,
            final int oldVersion,
            final int newVersion) {

        if (null == db) {
            throw new IllegalArgumentException("db cannot be null"); //$NON-NLS-1$
        }

        /*
         * check for a debug config
         */
        final GenericConfig genericConfig = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // If either debug flag in the generic config is set, the upgrade is delayed by one second.
        if (genericConfig.getBoolean("n1r2BVJ97mS4p2uigJVKR6c7Z", false) //$NON-NLS-1$
                || genericConfig.getBoolean("q96Z1Vc49eKqkgGOVNkOb3kVn", false)) { //$NON-NLS-1$
            SystemClock.sleep(1000);
        }

        Logger.debug("Changing database from version %d to version %d", oldVersion, newVersion); //$NON-NLS-1$

        // Requests a VACUUM in onOpen after the upgrade commits. The flag is set before the branch
        // below, so downgrades vacuum as well.
        needsVacuum = true;

        // SQLiteOpenHelper runs this method inside one transaction, so an exception escaping any
        // step rolls back the whole upgrade and the stored version is not advanced. The steps are
        // cumulative: an old version runs every block whose bound it falls under, in the order
        // written.
        if (oldVersion < newVersion) {
            /*
             * Each if statement represents a database version change.
             *
             * Downgrades are handled in onDowngrade().
             */

            if (oldVersion <= 25) {
                /*
                 * Upgrades from version 25 to version 26.
                 */
                db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s LONG, %s LONG, %s LONG);", //$NON-NLS-1$
                        "wifi", "_id", "mac", "latitude", "longitude", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        "submitted")); //$NON-NLS-1$
            }

            if (oldVersion <= 26) {
                /*
                 * Upgrades from version 26 to version 27.
                 */
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", "components", "package")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            // For any old version under 1999, this runs before the 1999 block below. Rows without
            // a bundle are therefore already gone before package names are looked up.
            if (oldVersion < 2002) {
                /*
                 * One-time clean up of rows without a serialized bundle.
                 */
                db.delete("components", //$NON-NLS-1$
                        String.format("%s IS NULL", "serialized_bundle"), null); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The defaults situation is the one with priority 2147483647. Its type 0 components
            // are deleted, matching the rule enforced by the triggers in onCreate.
            if (oldVersion < 1999) {
                /*
                 * First, delete all of the conditions in defaults.
                 */

                Cursor defaultsCursor = null;
                try {
                    final SQLiteQueryBuilder defaultsQueryBuilder = new SQLiteQueryBuilder();
                    // setStrict is available from API 14. On older releases the builder runs
                    // without it.
                    if (PluginUtils.isIceCreamSandwichOrLater()) {
                        defaultsQueryBuilder.setStrict(true);
                    }
                    defaultsQueryBuilder.setTables("situations"); //$NON-NLS-1$

                    defaultsCursor = defaultsQueryBuilder.query( //
                            db, //
                            new String[] { //
                            "_id", //$NON-NLS-1$
                                    "priority", //$NON-NLS-1$
                            }, //
                            String.format("%s = ?", "priority"), //$NON-NLS-1$ //$NON-NLS-2$
                            new String[] { //
                            Long.toString(2147483647L) //
                            }, //
                            null, //
                            null, //
                            null //
                            );

                    final String where = String.format("%s = ? AND %s = ?", "situation_id", "type"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    while (defaultsCursor.moveToNext()) {
                        final long id = defaultsCursor.getLong(defaultsCursor.getColumnIndexOrThrow("_id")); //$NON-NLS-1$

                        db.delete("components", //$NON-NLS-1$
                                where, //
                                new String[] { //
                                Long.toString(id), //
                                        Integer.toString(0)//
                                });
                    }
                } finally {
                    if (defaultsCursor != null) {
                        defaultsCursor.close();
                    }
                }

                /*
                 * Now, clean up components that have no package name
                 */
                Cursor bad2003ComponentCursor = null;
                try {
                    final SQLiteQueryBuilder bad2003ComponentQueryBuilder = new SQLiteQueryBuilder();
                    if (PluginUtils.isIceCreamSandwichOrLater()) {
                        bad2003ComponentQueryBuilder.setStrict(true);
                    }
                    bad2003ComponentQueryBuilder.setTables("components"); //$NON-NLS-1$

                    bad2003ComponentCursor = bad2003ComponentQueryBuilder.query( //
                            db, //
                            new String[] { //
                            "activity_class", //$NON-NLS-1$
                                    "package", //$NON-NLS-1$
                                    "_id", //$NON-NLS-1$
                                    "type" //$NON-NLS-1$
                            }, //
                            String.format("%s IS NULL", "package"), //$NON-NLS-1$ //$NON-NLS-2$
                            null, //
                            null, //
                            null, //
                            null);

                    // The plug-in registry is built only when some rows lack a package name.
                    if (bad2003ComponentCursor.getCount() > 0) {
                        /*
                         * Some rows have no package name; look it up in the plug-in registry.
                         */
                        PluginRegistry registry = null;
                        try {
                            registry = new PluginRegistry(context, new AppContainer(context, (byte) 0), (byte) 0);
                            final Map<String, PluginComponent> conditionRegistry = registry.getPlugins(0);
                            final Map<String, PluginComponent> actionRegistry = registry.getPlugins(1);

                            /*
                             * Now lets see if we can get the package name from the registry.
                             */
                            final ContentValues updateValues = new ContentValues(1);
                            final int classNameIndex = bad2003ComponentCursor.getColumnIndexOrThrow("activity_class"); //$NON-NLS-1$
                            final int idIndex = bad2003ComponentCursor.getColumnIndexOrThrow("_id"); //$NON-NLS-1$
                            final int typeIndex = bad2003ComponentCursor.getColumnIndexOrThrow("type"); //$NON-NLS-1$

                            final String where = String.format("%s = ?", "_id"); //$NON-NLS-1$ //$NON-NLS-2$

                            while (bad2003ComponentCursor.moveToNext()) {
                                final Collection<PluginComponent> components;
                                if (bad2003ComponentCursor.getInt(typeIndex) == 0) {
                                    components = conditionRegistry.values();
                                } else {
                                    components = actionRegistry.values();
                                }

                                // Every matching plug-in rewrites the row's package, so when
                                // several match, the last one in iteration order wins. Rows with
                                // no match keep a null package and are deleted below.
                                for (final PluginComponent component : components) {
                                    final String componentClassName = bad2003ComponentCursor.getString(classNameIndex);
                                    if (component.activityClassName.equals(componentClassName)) {
                                        updateValues.put("package", component.packageName); //$NON-NLS-1$

                                        /*
                                         * Update row
                                         */
                                        db.update("components", //$NON-NLS-1$
                                                updateValues, //
                                                where, //
                                                new String[] { //
                                                Long.toString(bad2003ComponentCursor.getLong(idIndex)),//
                                                });
                                    }
                                    /*
                                     * NOTE: There is no code here to handle if the component could not be found.  The rows are left in place, and eventually deleted below by the
                                     * call to db.delete().
                                     */
                                }
                            }
                        } finally {
                            // This runs whenever the registry was built, including when the lookup
                            // throws.
                            if (null != registry) {
                                registry.notifyRegistryChanged();
                            }
                        }
                    }
                } finally {
                    if (bad2003ComponentCursor != null) {
                        bad2003ComponentCursor.close();
                    }
                }

                /*
                 * Now lets just delete any remaining rows without a package name.
                 */
                db.delete(//
                        "components", //$NON-NLS-1$
                        String.format("%s IS NULL", "package"), //$NON-NLS-1$ //$NON-NLS-2$
                        null);//
            }

            // Version 2000 steps: the preferences are migrated first, then the metadata table is
            // created and filled.
            if (oldVersion < 2000) {
                /*
                 * Reference to Preferences API
                 */
                final SharedPreferences sharedPreferences = context.getSharedPreferences("com.soldevo.locale", Context.MODE_PRIVATE); //$NON-NLS-1$

                /*
                 * Move the old preferences into the main preferences file.
                 */
                {
                    // Old keys are copied only when present, so the getBoolean default of true
                    // never applies. The old file is cleared only if at least one key was copied.
                    boolean removeOldPreferences = false;
                    if (sharedPreferences.contains("IS_EULA_AGREED")) { //$NON-NLS-1$
                        LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", //$NON-NLS-1$
                                "apKKqbl0TqO4wqZXq7joMoOaVPbvMS", sharedPreferences.getBoolean("IS_EULA_AGREED", true)); //$NON-NLS-1$ //$NON-NLS-2$

                        removeOldPreferences = true;
                    }

                    if (sharedPreferences.contains("UPDATES_ENABLED")) { //$NON-NLS-1$

                        LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", //$NON-NLS-1$
                                "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", sharedPreferences.getBoolean("UPDATES_ENABLED", true)); //$NON-NLS-1$ //$NON-NLS-2$

                        removeOldPreferences = true;
                    }

                    if (removeOldPreferences) {
                        // clear removes every key in the old file, not only these two, and commit
                        // writes synchronously.
                        sharedPreferences.edit().clear().commit();
                    }
                }

                // This is set to true on every upgrade from a version under 2000.
                LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", "wlVCnKrT1qO6vytuM4hVStTnx", true); //$NON-NLS-1$ //$NON-NLS-2$

                /*
                 * Upgrades from version 1999 to version 2000.
                 */
                db.execSQL(String.format(
                        "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER REFERENCES %s(%s) NOT NULL, %s INTEGER NOT NULL CHECK(%s IN (%s, %s)));", //$NON-NLS-1$
                        "situations_metadata", "_id", "situation_id", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "situations", "_id", "is_active", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "is_active", "0", "1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                db.execSQL(String.format("CREATE INDEX situationmetadataindex ON %s(%s);", //$NON-NLS-1$
                        "situations_metadata", "situation_id")); //$NON-NLS-1$ //$NON-NLS-2$

                // Each existing situation gets one inactive metadata row. Boolean.FALSE is stored
                // as 0, which satisfies the CHECK on is_active.
                Cursor situationCursor = null;
                try {
                    situationCursor = db.query("situations", new String[] { //$NON-NLS-1$
                            "_id" }, //$NON-NLS-1$
                            null, null, null, null, null);

                    final ContentValues insertContentValues = new ContentValues();
                    while (situationCursor.moveToNext()) {
                        // The ContentValues object is reused, so it is cleared for each row.
                        insertContentValues.clear();
                        insertContentValues.put("is_active", Boolean.FALSE); //$NON-NLS-1$
                        insertContentValues.put(
                                "situation_id", //$NON-NLS-1$
                                situationCursor.getLong(situationCursor.getColumnIndexOrThrow("_id"))); //$NON-NLS-1$

                        db.insert("situations_metadata", null, insertContentValues); //$NON-NLS-1$
                    }

                } finally {
                    if (null != situationCursor) {
                        situationCursor.close();
                    }
                }
            }

            // The old cache directory is copied to external storage only when write permission is
            // granted, the config flag (default true) allows it, and external storage is not
            // emulated. Otherwise it is renamed to the new cache subdirectory.
            if (oldVersion < 3002) {

                /*
                 * Move old Skyhook cache filename.
                 */
                final File oldFileCache = LocaleHelper.getCacheSubDirectory(context, "skyhook_tiling"); //$NON-NLS-1$

                final boolean canCopyToExternal;

                /*
                 * Check for permission
                 */
                final int permissionCheck = context.getPackageManager().
                        checkPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                context.getPackageName());

                canCopyToExternal = PackageManager.PERMISSION_GRANTED == permissionCheck;

                if (canCopyToExternal
                        && genericConfig.getBoolean("XXP3CApaMPDVMzegXXPdfueIe", true) //$NON-NLS-1$
                        && (!PluginUtils.isIceCreamSandwichOrLater() || (PluginUtils.isIceCreamSandwichOrLater() && !Environment.isExternalStorageEmulated()))) {
                    /*
                     * Try to copy the oldFileCache directory into the external cache directory.
                     */
                    if (oldFileCache.exists() && oldFileCache.isDirectory()) {
                        final File externalFolder = LocaleHelper.getExternalSubDirectory(context, "com.skyhookwireless.xps", true); //$NON-NLS-1$

                        if (null != externalFolder) {
                            boolean copySucceeded = true;
                            // A failed read, write, close or sync marks the whole copy as failed,
                            // and the old directory is then kept under the new cache name. If
                            // externalFolder is null, nothing is moved.
                            for (final String file : oldFileCache.list()) {
                                InputStream in = null;
                                FileOutputStream out = null;
                                try {
                                    final File infile = new File(oldFileCache, file);
                                    final File outfile = new File(externalFolder, file);

                                    in = new FileInputStream(infile);
                                    out = new FileOutputStream(outfile);

                                    final byte[] buf = new byte[4096];
                                    int len;
                                    // read returns -1 at end of stream, which ends the loop.
                                    while ((len = in.read(buf)) >= 0) {
                                        out.write(buf, 0, len);
                                    }

                                } catch (final IOException e) {
                                    copySucceeded = false;
                                } finally {
                                    if (null != in) {
                                        try {
                                            in.close();
                                        } catch (final IOException e) {
                                            copySucceeded = false;
                                        }
                                    }
                                    if (null != out) {
                                        try {
                                            try {
                                                out.flush();
                                                // Syncing before close puts the copy on disk before
                                                // the old directory is deleted.
                                                out.getFD().sync();
                                            } finally {
                                                out.close();
                                            }
                                        } catch (final IOException e) {
                                            copySucceeded = false;
                                        }
                                    }
                                }
                            }

                            if (copySucceeded) {
                                /*
                                 * Finally, delete the old directory
                                 */
                                LocaleHelper.deleteRecursively(oldFileCache);
                            } else {
                                /*
                                 * Looks like there was some error copying files, so keep the old files under the old directory name
                                 */
                                oldFileCache.renameTo(LocaleHelper.getCacheSubDirectory(context, "com.skyhookwireless.xps")); //$NON-NLS-1$
                            }
                        }
                    }
                } else {
                    /*
                     * External storage can't be used, so lets just fallback to the cache directory
                     */
                    oldFileCache.renameTo(LocaleHelper.getCacheSubDirectory(context, "com.skyhookwireless.xps")); //$NON-NLS-1$
                }
            }

            /*
             * Process the components table and update all of the Bundle values. NOTE: MUST BE LAST to avoid Bundle serialization issues.
             */
            {
                // This block must stay last because it reads the package column, which exists only
                // after the version 26 step. Without that step, getColumnIndexOrThrow would fail
                // for old files.
                final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                if (PluginUtils.isIceCreamSandwichOrLater()) {
                    qb.setStrict(true);
                }
                qb.setTables("components"); //$NON-NLS-1$

                Cursor c = null;
                try {
                    // All columns are selected. Each getColumnIndexOrThrow below fails at once if
                    // an expected column is missing.
                    c = qb.query( //
                            db, //
                            null, //
                            null, //
                            null, //
                            null, //
                            null, //
                            null);

                    final String where = String.format("%s = ?", "_id"); //$NON-NLS-1$ //$NON-NLS-2$

                    final int colIdIndex = c.getColumnIndexOrThrow("_id"); //$NON-NLS-1$
                    final int colTypeIndex = c.getColumnIndexOrThrow("type"); //$NON-NLS-1$
                    final int colClassNameIndex = c.getColumnIndexOrThrow("activity_class"); //$NON-NLS-1$
                    final int colPackageIndex = c.getColumnIndexOrThrow("package"); //$NON-NLS-1$
                    final int colBundleIndex = c.getColumnIndexOrThrow("serialized_bundle"); //$NON-NLS-1$
                    final int colBlurbIndex = c.getColumnIndexOrThrow("blurb"); //$NON-NLS-1$

                    while (c.moveToNext()) {
                        ContentValues[] newValues;

                        // A row whose bundle cannot be deserialized or upgraded is reported and
                        // deleted, rather than failing the whole upgrade.
                        try {
                            newValues = LocaleHelper.upgradeComponentValues( //
                                    context, //
                                    c.getInt(colTypeIndex), //
                                    c.getString(colPackageIndex), //
                                    c.getString(colClassNameIndex), //
                                    c.getString(colBlurbIndex), //
                                    LocaleHelper.deserializeBundle(c.getBlob(colBundleIndex)), //
                                    oldVersion, newVersion);

                        } catch (final Exception e) {
                            ExceptionService.reportException(context, e, false);
                            newValues = null;

                            db.delete(//
                                    "components", //$NON-NLS-1$
                                    where, //
                                    new String[] { //
                                    Long.toString(c.getLong(colIdIndex)) //
                                    });
                        }

                        // Result contract: null means a failure, and the row is already deleted.
                        // An empty array deletes the row, one entry updates it in place, and
                        // several entries replace it.
                        if (null != newValues) {
                            if (0 == newValues.length) {
                                /*
                                 * This condition is to support the use case where a component needs to be deleted. That is, the component modifier signaled that a condition can no longer be
                                 * represented in the current version of Locale.
                                 */

                                db.delete(//
                                        "components", //$NON-NLS-1$
                                        where, //
                                        new String[] { //
                                        Long.toString(c.getLong(colIdIndex)) //
                                        });
                            } else if (1 == newValues.length) {
                                /*
                                 * This condition is to support "regular" upgrade, where only the serialized bundle changes.
                                 */
                                final ContentValues cv = newValues[0];
                                db.update("components", cv, where, new String[] { Long.toString(c.getLong(colIdIndex)) }); //$NON-NLS-1$
                            } else {
                                /*
                                 * This case is the "complex" case, where the component modifier replaced a component with new ones. The old row is deleted and
                                 * the new rows are inserted with the old situation and type.
                                 */
                                db.delete("components", where, new String[] { Long.toString(c.getLong(colIdIndex)) }); //$NON-NLS-1$
                                // Each replacement row takes situation_id and type from the old
                                // row in the cursor, overwriting whatever the entry carried.
                                for (final ContentValues cv : newValues) {
                                    DatabaseUtils.cursorLongToContentValues(c, "situation_id", cv); //$NON-NLS-1$
                                    DatabaseUtils.cursorLongToContentValues(c, "type", cv); //$NON-NLS-1$
                                    db.insert("components", null, cv); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }

            }
        } else {
            // Reached when oldVersion is not below newVersion; that path wipes all data.
            onDowngrade(db, oldVersion, newVersion);
        }

        // A backup is requested after both the upgrade and the downgrade paths.
        LocaleProvider.requestBackup(context);
    }
}
