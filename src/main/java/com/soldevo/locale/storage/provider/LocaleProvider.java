/*
 * Exposes Locale's SQLite database (situations, components, wifi and situations metadata tables)
 * through one content authority, mapping each collection URI and its "/#" row URI to a table and
 * passing insert, query, update and delete through to SQLiteDatabase. Writes that change rows
 * notify observers of the URI and, except updates to situations metadata, request a backup. When
 * runInTransaction, applyBatch or bulkInsert has installed a per-thread UriQueue, those
 * notifications are collected and sent only after that wrapping database transaction ends.
 * Situations inserted without a priority get one past the highest stored priority, read through
 * this provider's own query. Configuration changes are copied and handed to a background handler
 * whose callback is a SituationDefaultsUpdater.
 */
package com.soldevo.locale.storage.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.soldevo.locale.ComponentColumns;
import com.soldevo.locale.LocaleDatabaseHelper;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.WifiUris;
import com.soldevo.locale.Logger;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.SituationDefaultsUpdater;
import com.soldevo.locale.SituationUris;
import com.soldevo.locale.SituationMetadataUris;
import com.soldevo.locale.UriQueue;
import com.soldevo.locale.storage.backup.LocaleBackupAgent;
import com.soldevo.locale.storage.backup.SituationBackupServiceInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * ContentProvider for accessing Locale's settings database.
 */
public final class LocaleProvider extends ContentProvider {
    /**
     * Base content URI of this provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.soldevo.locale.provider"); //$NON-NLS-1$

    /**
     * Match code for the whole situations collection; each match code is paired with a "/#" row
     * code below and switched on in delete, getType, insert, query and update.
     */
    private static final int URI_MATCHERESULT_SITUATION = 1;

    /**
     * Match code for one situation row, whose numeric id is path segment 1.
     */
    private static final int URI_MATCHERESULT_SITUATION_ID = 2;

    /**
     * Match code for the whole components collection.
     */
    private static final int URI_MATCHERESULT_COMPONENT = 3;

    /**
     * Match code for one component row addressed by its numeric id.
     */
    private static final int URI_MATCHERESULT_COMPONENT_ID = 4;

    /**
     * Match code for the whole wifi collection, which every switch maps to TABLENAME_WIFI.
     */
    private static final int URI_MATCHERESULT_LOCATION = 5;

    /**
     * Match code for one wifi row addressed by its numeric id.
     */
    private static final int URI_MATCHERESULT_LOCATION_ID = 6;

    /**
     * Match code for the whole situations metadata collection; updates under this code and its row
     * code do not request a backup.
     */
    private static final int URI_MATCHERESULT_SITUATIONS_METADATA = 7;

    /**
     * Match code for one situations metadata row addressed by its numeric id.
     */
    private static final int URI_MATCHERESULT_SITUATIONS_METADATA_ID = 8;

    /**
     * Name of the sqlite database.
     */
    private static final String DATABASE_NAME = "locale.sqlite"; //$NON-NLS-1$

    /**
     * Table behind the situations URIs; insert fills its priority column when the caller omits it.
     */
    private static final String TABLENAME_SITUATIONS = "situations"; //$NON-NLS-1$

    /**
     * Table behind the components URIs.
     */
    private static final String TABLENAME_COMPONENTS = "components"; //$NON-NLS-1$

    /**
     * Table behind the wifi URIs.
     */
    private static final String TABLENAME_WIFI = "wifi"; //$NON-NLS-1$

    /**
     * Table behind the situations metadata URIs.
     */
    private static final String TABLENAME_SITUATIONS_METADATA = "situations_metadata"; //$NON-NLS-1$

    /**
     * UriMatcher used to parse the different types of supported URI's.
     */
    private static final UriMatcher URI_MATCHER;

    /*
     * Registers each type of supported URI.
     */
    static {
        // NO_MATCH is returned for any URI not registered below, which sends delete and update to
        // their zero-row default, getType to null and insert to its failure exception.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Situations
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations", URI_MATCHERESULT_SITUATION); //$NON-NLS-1$
        // The "#" wildcard matches only digits, so for every "/#" code path segment 1 is a numeric
        // id that the handlers splice directly into an "_id=" clause.
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations/#", //$NON-NLS-1$
                URI_MATCHERESULT_SITUATION_ID);
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations_metadata", URI_MATCHERESULT_SITUATIONS_METADATA); //$NON-NLS-1$
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations_metadata/#", //$NON-NLS-1$
                URI_MATCHERESULT_SITUATIONS_METADATA_ID);

        // Components
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "components", URI_MATCHERESULT_COMPONENT); //$NON-NLS-1$
        URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "components/#", //$NON-NLS-1$
                URI_MATCHERESULT_COMPONENT_ID);

        // Wi-Fi
        URI_MATCHER
                .addURI(CONTENT_URI.getAuthority(), "wifi", URI_MATCHERESULT_LOCATION); //$NON-NLS-1$
        URI_MATCHER
                .addURI(CONTENT_URI.getAuthority(), "wifi/#", URI_MATCHERESULT_LOCATION_ID); //$NON-NLS-1$
    }

    /**
     * Column rewrite used only when a query's projection is exactly {"_count"}, turning that
     * request into a row count.
     */
    private static final Map<String, String> PROJECTION_MAP;

    /*
     * Register the projection map used for counting rows.
     */
    static {
        final Map<String, String> sProjectionMap = new HashMap<String, String>();

        // A query with projection {"_count"} therefore returns one row whose single column is
        // COUNT(*) over the selected rows.
        sProjectionMap.put("_count", "COUNT(*)"); //$NON-NLS-1$ //$NON-NLS-2$

        PROJECTION_MAP = Collections.unmodifiableMap(sProjectionMap);
    }

    /**
     * Helper for Locale's database.
     */
    private volatile SQLiteOpenHelper databaseHelper = null;

    /**
     * Thread-local which stores the state of a transaction.
     */
    private final ThreadLocal<UriQueue> transactionState = new ThreadLocal<UriQueue>();

    /**
     * Handler on a background thread that processes configuration changes.
     */
    private final Handler handler;

    /**
     * @return an integer priority that is 'next' in the database for priority saving.
     */
    private long getNextPriority () {
        // Queries through this provider rather than the database directly, so the same table
        // mapping and strict builder apply.
        Cursor cursor = null;

        // Called from insert inside an open transaction on the same database, so the read and the
        // following insert see a consistent table.
        try {
            /*
             * Rows whose priority is Integer.MAX_VALUE are ignored.
             */
            cursor = query(SituationUris.CONTENT_URI, new String[] {
                    "priority" //$NON-NLS-1$
            }, String.format("%s != ?", "priority"), //$NON-NLS-1$ //$NON-NLS-2$
                    new String[] {
                        Long.toString(Integer.MAX_VALUE)
                    }, "priority ASC"); //$NON-NLS-1$

            // Sorted ascending, the last row holds the highest ordinary priority; for priorities
            // 0, 3 and Integer.MAX_VALUE the MAX_VALUE row is filtered out, the last row is 3 and
            // the result is 4.
            if (cursor.moveToLast()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("priority")) + 1; //$NON-NLS-1$
            }

            // An empty table, or one holding only Integer.MAX_VALUE priorities, starts numbering
            // at 0.
            return 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Triggers the backup components after data changed.
     */
    public static void requestBackup (final Context context) {
        // Public entry point for callers outside the provider; the same check and triggers run as
        // for the provider's own writes.
        requestBackupInternal(context);
    }

    /**
     * Triggers the backup components after data changed. Does nothing if {@code context} does not
     * support {@link Context#getPackageName()}.
     */
    private static void requestBackupInternal (final Context context) {
        // getPackageName serves only as a probe: a context that throws
        // UnsupportedOperationException here cannot drive the backup components, so the method
        // returns without doing anything.
        try {
            context.getPackageName();
        } catch (UnsupportedOperationException e) {
            return;
        }

        // Both triggers run on each request; neither is skipped when the other has already run.
        SituationBackupServiceInternal.startIfEnabled(context);
        LocaleBackupAgent.markInstallationForBackup(context);
    }

    /**
     * Runs database operations within a transaction.
     */
    public final void runInTransaction (final Runnable runnable) {
        // Uses the shared helper, so onCreate must have run first.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            // A fresh queue per call collects the URIs that insert, update and delete report while
            // the runnable runs on this thread.
            final UriQueue queue = new UriQueue();
            try {
                // The queue is set before the transaction starts so that every provider write made
                // by the runnable defers its notification instead of sending it at once.
                transactionState.set(queue);
                db.beginTransaction();
                // Any exception from the runnable skips setTransactionSuccessful, so
                // endTransaction rolls the work back and the exception leaves through the outer
                // finally without any notification or backup request.
                runnable.run();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Notifications are sent only after endTransaction, so observers that re-query see
            // committed data; a URI reported by several writes is notified as often as it was
            // queued.
            final LinkedList<Uri> uris = queue.pendingUris;
            if (!uris.isEmpty()) {
                final ContentResolver resolver = getContext().getContentResolver();
                for (final Uri changedUri : uris) {
                    resolver.notifyChange(changedUri, null);
                }
            }

            // One backup request covers the whole transaction, however many writes set the flag.
            if (queue.shouldNotifyBackupManager) {
                requestBackupInternal(getContext());
            }
        } finally {
            // Removing the queue ensures later writes on this thread, outside any wrapper, notify
            // immediately again.
            transactionState.remove();
        }
    }

    /**
     * Overridden to keep track of URIs changed during this operation.
     */
    @Override
    public final ContentProviderResult[] applyBatch (final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // Same deferral pattern as runInTransaction: every operation in the batch runs inside one
        // transaction and shares one queue.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final ContentProviderResult[] results;

        try {
            final UriQueue queue = new UriQueue();
            try {
                transactionState.set(queue);
                db.beginTransaction();
                // The base implementation applies each operation by calling this provider's
                // insert, update or delete, which find the queue on this thread and add their URIs
                // to it.
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } finally {
                // If any operation throws, the whole batch is rolled back and no notifications are
                // sent.
                db.endTransaction();
            }

            final LinkedList<Uri> uris = queue.pendingUris;
            if (!uris.isEmpty()) {
                final ContentResolver resolver = getContext().getContentResolver();
                for (final Uri changedUri : uris) {
                    resolver.notifyChange(changedUri, null);
                }
            }

            if (queue.shouldNotifyBackupManager) {
                requestBackupInternal(getContext());
            }
        } finally {
            transactionState.remove();
        }

        // Results are returned only after the notifications and backup request have been issued.
        return results;
    }

    /**
     * Insert multiple rows into the database at once.
     */
    @Override
    public final int bulkInsert (final Uri uri, final ContentValues[] values) {
        // Both arguments are checked before a transaction is opened so invalid input fails without
        // touching the database.
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null"); //$NON-NLS-1$
        }

        if (null == values) {
            throw new IllegalArgumentException("values cannot be null"); //$NON-NLS-1$
        }

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            final UriQueue queue = new UriQueue();
            final int rowsInserted;
            try {
                transactionState.set(queue);
                db.beginTransaction();
                // The base implementation calls insert once per ContentValues; with the queue
                // installed each inserted row's URI is deferred, and a failing row aborts and
                // rolls back the entire batch.
                rowsInserted = super.bulkInsert(uri, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            final LinkedList<Uri> uris = queue.pendingUris;
            if (!uris.isEmpty()) {
                final ContentResolver resolver = getContext().getContentResolver();
                for (final Uri changedUri : uris) {
                    resolver.notifyChange(changedUri, null);
                }
            }

            if (queue.shouldNotifyBackupManager) {
                requestBackupInternal(getContext());
            }

            // The returned count is the number of rows the base implementation reports as
            // inserted.
            return rowsInserted;
        } finally {
            transactionState.remove();
        }
    }

    /**
     * Deletes rows from the database.
     */
    @Override
    public final int delete (final Uri uri, final String where, final String[] whereArgs) {
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null"); //$NON-NLS-1$
        }

        // Every data entry point calls this before touching the database.
        PluginUtils.isEmulator();

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int numberOfRowsDeleted = 0;

        String rowId;

        // Row URIs constrain the delete to one _id and AND any caller where clause onto it;
        // collection URIs apply the caller's clause as given.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCHERESULT_SITUATION_ID: {
                // Path segment 1 is the digits matched by "#", for example "7" in situations/7,
                // giving the clause "_id=7".
                rowId = uri.getPathSegments().get(1);

                // With where "enabled=?" and id 7 the clause becomes "_id=7 AND (enabled=?)"; the
                // parentheses keep an OR inside the caller's clause from escaping the id
                // restriction.
                numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS, "_id=" + rowId //$NON-NLS-1$
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); //$NON-NLS-1$ //$NON-NLS-2$

                break;
            }
            case URI_MATCHERESULT_SITUATION: {
                if (null == where) {
                    /*
                     * A where clause of "1" deletes all rows and returns their count.
                     */
                    numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS, "1", null); //$NON-NLS-1$
                } else {
                    numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS, where, whereArgs);
                }

                break;
            }
            case URI_MATCHERESULT_COMPONENT_ID: {
                rowId = uri.getPathSegments().get(1);

                numberOfRowsDeleted = db.delete(TABLENAME_COMPONENTS, "_id=" + rowId //$NON-NLS-1$
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }
            case URI_MATCHERESULT_COMPONENT: {
                if (null == where) {
                    // Same full-table delete with a counted result as for situations.
                    numberOfRowsDeleted = db.delete(TABLENAME_COMPONENTS, "1", null); //$NON-NLS-1$
                } else {
                    numberOfRowsDeleted = db.delete(TABLENAME_COMPONENTS, where, whereArgs);
                }
                break;
            }
            case URI_MATCHERESULT_LOCATION_ID: {
                rowId = uri.getPathSegments().get(1);

                numberOfRowsDeleted = db.delete(TABLENAME_WIFI, "_id=" + rowId //$NON-NLS-1$
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }
            case URI_MATCHERESULT_LOCATION: {
                if (null == where) {
                    numberOfRowsDeleted = db.delete(TABLENAME_WIFI, "1", null); //$NON-NLS-1$
                } else {
                    numberOfRowsDeleted = db.delete(TABLENAME_WIFI, where, whereArgs);
                }
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA_ID: {
                rowId = uri.getPathSegments().get(1);

                numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS_METADATA, "_id=" + rowId //$NON-NLS-1$
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA: {
                if (null == where) {
                    numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS_METADATA, "1", null); //$NON-NLS-1$
                } else {
                    numberOfRowsDeleted = db.delete(TABLENAME_SITUATIONS_METADATA, where, whereArgs);
                }

                break;
            }
            // Unrecognized URIs delete nothing and so trigger no notification.
            default: {
                numberOfRowsDeleted = 0;
                break;
            }
        }

        // A queue on this thread means an enclosing runInTransaction, applyBatch or bulkInsert
        // will notify once its transaction ends.
        final UriQueue queue = transactionState.get();
        if (null != queue) {
            // The collection or row URI passed in is what gets notified, not a per-row URI; zero
            // deleted rows produce no notification or backup.
            if (numberOfRowsDeleted > 0) {
                queue.addUri(uri);
                queue.shouldNotifyBackupManager = true;
            }
        } else {
            // Without an enclosing wrapper the change is reported at once, together with a backup
            // request.
            if (numberOfRowsDeleted > 0) {
                final ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(uri, null);
                requestBackupInternal(getContext());
            }
        }

        return numberOfRowsDeleted;
    }

    /**
     * @return the MIME type for the URI, or null if the URI is not recognized.
     */
    @Override
    public final String getType (final Uri uri) {
        // Collection URIs map to vnd.android.cursor.dir types and row URIs to
        // vnd.android.cursor.item types, each with a table-specific subtype.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCHERESULT_SITUATION: {
                return "vnd.android.cursor.dir/vnd.locale.situation"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA: {
                return "vnd.android.cursor.dir/vnd.locale.situation_metadata"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_COMPONENT : {
                return "vnd.android.cursor.dir/vnd.locale.component"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_LOCATION: {
                return "vnd.android.cursor.dir/vnd.locale.wifi"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA_ID: {
                return "vnd.android.cursor.item/vnd.locale.situation_metadata"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_SITUATION_ID: {
                return "vnd.android.cursor.item/vnd.locale.situation"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_COMPONENT_ID : {
                return "vnd.android.cursor.item/vnd.locale.component"; //$NON-NLS-1$
            }
            case URI_MATCHERESULT_LOCATION_ID: {
                return "vnd.android.cursor.item/vnd.locale.wifi"; //$NON-NLS-1$
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Returns the content URI of the new row built from the table's public content URI and the
     * inserted row id, notifying or queueing that row URI rather than the collection URI passed
     * in.
     */
    @Override
    public final Uri insert (final Uri uri, final ContentValues values) {
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null"); //$NON-NLS-1$
        }

        PluginUtils.isEmulator();

        // Lazily opens the database on first write through the helper created in onCreate.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        long rowId;
        Uri itemUri = null;

        switch (URI_MATCHER.match(uri)) {
            case URI_MATCHERESULT_COMPONENT: {
                // The null-column hack "serialized_bundle" lets an empty ContentValues still
                // produce a row, with that column set to NULL.
                rowId = db.insertOrThrow(TABLENAME_COMPONENTS, "serialized_bundle", values); //$NON-NLS-1$

                // A row id of -1 leaves itemUri null, which reaches the exception after the
                // switch.
                if (-1 != rowId) {
                    itemUri = ContentUris.withAppendedId(ComponentColumns.componentsUri, rowId);
                }

                break;
            }
            case URI_MATCHERESULT_SITUATION: {
                /*
                 * Set the priority to a reasonable value if there isn't one provided by the caller.
                 */
                if (null != values && !values.containsKey("priority")) { //$NON-NLS-1$
                    // The caller's ContentValues is copied so adding the priority does not change
                    // the object the caller passed in.
                    final ContentValues insertValues = new ContentValues(values);

                    try {
                        // The priority read and the insert share one transaction; when an outer
                        // wrapper already holds a transaction this one nests inside it and commits
                        // with it.
                        db.beginTransaction();

                        // For example, with stored priorities 2 and 5 the new situation gets 6.
                        insertValues.put("priority", getNextPriority()); //$NON-NLS-1$
                        rowId = db.insertOrThrow(TABLENAME_SITUATIONS, null, insertValues);
                        db.setTransactionSuccessful();

                        if (-1 == rowId) {
                            // Breaking out runs endTransaction in the finally and then reaches the
                            // null-itemUri exception after the switch.
                            break;
                        }

                        itemUri = ContentUris.withAppendedId(SituationUris.CONTENT_URI, rowId);

                        // Notification is handled here, inside this branch, because the early
                        // return below skips the shared notification code at the end of the
                        // method.
                        final UriQueue queue = transactionState.get();
                        if (null != queue) {
                            queue.addUri(itemUri);
                            queue.shouldNotifyBackupManager = true;
                        } else {
                            getContext().getContentResolver().notifyChange(itemUri, null);
                            requestBackupInternal(getContext());
                        }
                    } finally {
                        db.endTransaction();
                    }

                    // Returns before the common notification block, so this insert is reported
                    // exactly once.
                    return itemUri;
                }

                // Reached when the caller supplied a priority (or values is null); the value is
                // stored as given.
                rowId = db.insertOrThrow(TABLENAME_SITUATIONS, null, values);

                if (-1 != rowId) {
                    itemUri = ContentUris.withAppendedId(SituationUris.CONTENT_URI, rowId);
                }
                break;
            }
            case URI_MATCHERESULT_LOCATION: {
                rowId = db.insertOrThrow(TABLENAME_WIFI, null, values);

                if (-1 != rowId) {
                    itemUri = ContentUris.withAppendedId(WifiUris.CONTENT_URI, rowId);
                }

                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA: {
                rowId = db.insertOrThrow(TABLENAME_SITUATIONS_METADATA, null, values);

                if (-1 != rowId) {
                    itemUri = ContentUris.withAppendedId(SituationMetadataUris.CONTENT_URI, rowId);
                }

                break;
            }
            // Unrecognized URIs insert nothing and fall through to the exception below.
            default: {
                break;
            }
        }

        if (null == itemUri) {
            /*
             * Failed to insert a row into the database
             */
            throw new SQLException(String.format("Failed to insert %s %s", uri.toString(), values.toString())); //$NON-NLS-1$
        }

        // A queue on this thread means the notification waits for the enclosing wrapper's
        // transaction to end.
        final UriQueue queue = transactionState.get();
        if (null != queue) {
            queue.addUri(itemUri);
            queue.shouldNotifyBackupManager = true;
        } else {
            final ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(itemUri, null);
            requestBackupInternal(getContext());
        }

        return itemUri;
    }

    /**
     * Passes configuration changes on to the background handler.
     */
    @Override
    public final void onConfigurationChanged (Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // The configuration is copied because the handler reads it later on its own thread; the
        // SituationDefaultsUpdater callback receives the copy as the message object.
        handler.sendMessage(handler.obtainMessage(0, new Configuration(configuration)));
    }

    /**
     * Creates the provider and its background handler.
     */
    public LocaleProvider  () {
        /*
         * Create a dedicated handler that will be invoked on a background worker thread.
         */
        final HandlerThread handlerThread =
                LocaleHelper.createHandlerThread(SituationDefaultsUpdater.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        // The handler is bound to the background thread's looper, so configuration messages are
        // processed off the calling thread, in the order they were sent.
        handler =
                new Handler(handlerThread.getLooper(), new SituationDefaultsUpdater(this));
    }

    /**
     * Creates a single instance of the database helper class for use by the rest of this Content
     * Provider.
     */
    @Override
    public final boolean onCreate () {
        // Logger is initialised only when onCreate runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.init(getContext());
        }

        /*
         * The database helper opens the database lazily so that there aren't blocking operations in onCreate
         */
        databaseHelper = new LocaleDatabaseHelper(getContext(), DATABASE_NAME, PluginUtils.getVersionCode(getContext()));

        // Returning true reports the provider as loaded; the database itself is opened on the
        // first read or write.
        return true;
    }

    /**
     * Releases memory held by SQLite.
     */
    @Override
    public final void onLowMemory () {
        // Asks SQLite to free memory it is not currently using; the open database stays usable.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Queries the database.
     *
     * @param uri The URI of the rows to be returned from the database.
     * @param projection The subset of columns to be returned.
     * @param selection The WHERE clause for filtering.
     * @param selectionArgs All arguments for the WHERE clause.
     * @param sortOrder Which column (or compound columns) to order the table by.
     * @return A Cursor of all data requested by the URI.
     */
    @Override
    public final Cursor query (final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null"); //$NON-NLS-1$
        }

        PluginUtils.isEmulator();

        // A writable handle is used even for reads, so the first query also creates or upgrades
        // the database.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        if (PluginUtils.isIceCreamSandwichOrLater()) {
            // Strict mode, available from Ice Cream Sandwich on, makes the builder reject
            // selections that could escape the restrictions it appends.
            builder.setStrict(true);
        }

        // The count map is installed only for the single-column {"_count"} projection; any other
        // projection is passed to the builder unchanged.
        if (null != projection && 1 == projection.length && "_count".equals(projection[0])) { //$NON-NLS-1$
            builder.setProjectionMap(PROJECTION_MAP);
        }

        // choose the table to query based on the code returned for the incoming URI
        final String rowId;
        // Row URIs add an "_id=" restriction with appendWhere, which the builder ANDs with the
        // caller's selection; collection URIs select from the table with the caller's selection
        // alone.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCHERESULT_COMPONENT_ID: {
                builder.setTables(TABLENAME_COMPONENTS);
                rowId = uri.getPathSegments().get(1);

                builder.appendWhere("_id=" + rowId); //$NON-NLS-1$
                break;
            }
            case URI_MATCHERESULT_COMPONENT: {
                builder.setTables(TABLENAME_COMPONENTS);
                break;
            }
            case URI_MATCHERESULT_SITUATION_ID: {
                builder.setTables(TABLENAME_SITUATIONS);

                /*
                 * Include a particular Situation row
                 */
                rowId = uri.getPathSegments().get(1);
                builder.appendWhere("_id=" + rowId); //$NON-NLS-1$

                break;
            }
            case URI_MATCHERESULT_SITUATION: {
                builder.setTables(TABLENAME_SITUATIONS);
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA_ID: {
                builder.setTables(TABLENAME_SITUATIONS_METADATA);
                rowId = uri.getPathSegments().get(1);

                builder.appendWhere("_id=" + rowId); //$NON-NLS-1$
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA: {
                builder.setTables(TABLENAME_SITUATIONS_METADATA);
                break;
            }
            case URI_MATCHERESULT_LOCATION_ID: {
                builder.setTables(TABLENAME_WIFI);
                rowId = uri.getPathSegments().get(1);

                builder.appendWhere("_id=" + rowId); //$NON-NLS-1$
                break;
            }
            case URI_MATCHERESULT_LOCATION: {
                builder.setTables(TABLENAME_WIFI);
                break;
            }
            default: {
                break;
            }
        }

        // Make the query.
        final Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets the returned cursor observe the notifications that
        // insert, update and delete send for that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Updates rows in the database. Changes to the situations metadata table do not request a
     * backup.
     */
    @Override
    public final int update (final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null"); //$NON-NLS-1$
        }

        PluginUtils.isEmulator();

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Stays 0 for unrecognized URIs, which then produce no notification.
        int count = 0;
        String rowId;
        // Set for every table except situations metadata, so only metadata updates skip the backup
        // request while still notifying observers.
        boolean shouldChangeMetadata = false;

        switch (URI_MATCHER.match(uri)) {
            case URI_MATCHERESULT_COMPONENT: {
                count = db.update(TABLENAME_COMPONENTS, values, where, selectionArgs);
                shouldChangeMetadata = true;
                break;
            }
            case URI_MATCHERESULT_COMPONENT_ID: {
                rowId = uri.getPathSegments().get(1);

                // With id 12 and where "name=?" this becomes "_id=12 AND (name=?)"; an empty or
                // null where yields just "_id=12".
                count = db.update(TABLENAME_COMPONENTS, values, String.format("%s=%s%s", "_id", rowId, //$NON-NLS-1$ //$NON-NLS-2$
                        (!TextUtils.isEmpty(where) ? String.format(" AND (%s)", where) : "")), selectionArgs); //$NON-NLS-1$ //$NON-NLS-2$
                shouldChangeMetadata = true;
                break;
            }
            case URI_MATCHERESULT_LOCATION: {
                count = db.update(TABLENAME_WIFI, values, where, selectionArgs);
                shouldChangeMetadata = true;
                break;
            }
            case URI_MATCHERESULT_LOCATION_ID: {
                rowId = uri.getPathSegments().get(1);

                count = db.update(TABLENAME_WIFI, values, String.format("%s=%s%s", "_id", rowId, //$NON-NLS-1$ //$NON-NLS-2$
                        (!TextUtils.isEmpty(where) ? String.format(" AND (%s)", where) : "")), selectionArgs); //$NON-NLS-1$ //$NON-NLS-2$
                shouldChangeMetadata = true;
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA: {
                count = db.update(TABLENAME_SITUATIONS_METADATA, values, where, selectionArgs);
                // The flag stays false here, so this update notifies observers without requesting
                // a backup.
                break;
            }
            case URI_MATCHERESULT_SITUATIONS_METADATA_ID: {
                rowId = uri.getPathSegments().get(1);
                count = db.update(TABLENAME_SITUATIONS_METADATA, values, String.format("%s=%s%s", //$NON-NLS-1$
                        "_id", rowId, (!TextUtils.isEmpty(where) ? String.format(" AND (%s)", where) : "")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        selectionArgs);
                break;
            }
            case URI_MATCHERESULT_SITUATION: {
                count = db.update(TABLENAME_SITUATIONS, values, where, selectionArgs);
                shouldChangeMetadata = true;
                break;
            }
            case URI_MATCHERESULT_SITUATION_ID: {
                rowId = uri.getPathSegments().get(1);

                count = db.update(TABLENAME_SITUATIONS, values, String.format("%s=%s%s", "_id", rowId, //$NON-NLS-1$ //$NON-NLS-2$
                        (!TextUtils.isEmpty(where) ? String.format(" AND (%s)", where) : "")), selectionArgs); //$NON-NLS-1$ //$NON-NLS-2$
                shouldChangeMetadata = true;
                break;
            }
            default: {
                count = 0;
                break;
            }
        }

        // Zero updated rows, including unrecognized URIs, produce neither a notification nor a
        // backup request.
        if (count > 0) {
            final UriQueue queue = transactionState.get();
            // Inside a wrapper the URI is queued and the backup flag only ever turns on, so one
            // backup-worthy update anywhere in the transaction causes a single request at its end.
            if (null != queue) {
                queue.addUri(uri);
                if (shouldChangeMetadata) {
                    queue.shouldNotifyBackupManager = true;
                }
            } else {
                // Outside a wrapper observers of the given URI are notified immediately, and a
                // backup is requested when the updated table is not situations metadata.
                getContext().getContentResolver().notifyChange(uri, null);
                if (shouldChangeMetadata) {
                    requestBackupInternal(getContext());
                }
            }
        }

        return count;
    }
}
