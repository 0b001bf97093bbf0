/*
 * Serves three SQLite tables, situations, components and wifi, through content URIs, each in a
 * collection form and a single-row form ending in a numeric id. Every data method (query, insert,
 * bulkInsert, update, delete) first calls initDatabase, which opens the database once and runs the
 * Tables setup steps. It then maps the URI to a table and runs the matching SQLiteDatabase call.
 * After a write outside a transaction, it notifies content observers and, where supported, the
 * backup manager. When the device locale changes, the tables are re-localized.
 */
package com.soldevo.locale.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.soldevo.locale.ComponentColumns;
import com.soldevo.locale.LocaleDatabaseHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.SituationUris;
import com.soldevo.locale.WifiUris;
import com.soldevo.locale.platform.FeatureChecks;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class LocaleProvider extends ContentProvider {
	static final String TAG = LocaleProvider.class.getSimpleName();

	/**
	 * URI to the provider
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.soldevo.locale.provider");

	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations", 1);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "situations/#", 2);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "components", 3);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "components/#", 4);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "wifi", 5);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "wifi/#", 6);
	}

	/** The database to manipulate */
	private SQLiteDatabase mDatabase;
	/**
	 * Used only as the monitor in initDatabase, so concurrent first calls open the database and
	 * run the setup steps once.
	 */
	private final Object mDatabaseLock = new Object[0];

	/**
	 * Holds the last configuration seen, so that onConfigurationChanged can tell whether the
	 * locale itself changed.
	 */
	private Configuration sProviderConfiguration;

	@Override
	public final boolean onCreate() {
		// Runs before any other code in this class calls FeatureChecks, since onCreate precedes
		// the data methods.
		FeatureChecks.init(getContext());
		if (FeatureChecks.isDebugBuild()) {
			FeatureChecks.setDebugMode(true);
		}

		// Copied so that later comparisons are made against a snapshot rather than the live
		// resources object.
		sProviderConfiguration = new Configuration(getContext().getResources().getConfiguration());

		return true;
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other configuration changes, such as rotation, only refresh the stored copy; only a
		// locale change re-localizes the tables.
		if (!sProviderConfiguration.locale.equals(newConfig.locale)) {
			Tables.localize(getContext());
		}

		// Stored as a copy so that the next comparison is against the latest configuration.
		sProviderConfiguration = new Configuration(newConfig);
	}

	/**
	 * Lazily initializes the database.
	 */
	private void initDatabase(final Context context) {
		// Callers wait here until the first initialization finishes, so none of them sees
		// mDatabase before the Tables steps have run.
		synchronized (mDatabaseLock) {
			if (null == mDatabase) {
				// The schema version passed to the helper is the value from
				// PluginUtils.getVersionCode.
				mDatabase = new LocaleDatabaseHelper(getContext(), "locale.sqlite", PluginUtils.getVersionCode(getContext())).getWritableDatabase(); //$NON-NLS-1$

				// These steps run in a fixed order, and only on the call that first finds
				// mDatabase null.
				Tables.prepare(context);
				Tables.upgrade(context);
				Tables.localize(context);
				Tables.validate(context);
				Tables.cleanUp(context);
			}
		}
	}

	@Override
	public final String getType(final Uri uri) {
		final String type;
		// Even codes return the vnd.android.cursor.item type and odd codes the dir type; an
		// unmatched URI throws IllegalArgumentException.
		switch (URI_MATCHER.match(uri)) {
			case 2:
				type = "vnd.android.cursor.item/vnd.locale.situation"; //$NON-NLS-1$
				break;
			case 1:
				type = "vnd.android.cursor.dir/vnd.locale.situation"; //$NON-NLS-1$
				break;
			case 4:
				type = "vnd.android.cursor.item/vnd.locale.component"; //$NON-NLS-1$
				break;
			case 3:
				type = "vnd.android.cursor.dir/vnd.locale.component"; //$NON-NLS-1$
				break;
			case 5:
				type = "vnd.android.cursor.dir/vnd.locale.wifi"; //$NON-NLS-1$
				break;
			case 6:
				type = "vnd.android.cursor.item/vnd.locale.wifi"; //$NON-NLS-1$
				break;
			default:
				throw new IllegalArgumentException(String.format("%s.getType(): Unknown URI param: %s", TAG, uri.toString()));
		}

		return type;
	}

	@Override
	public final int delete(final Uri uri, String selection, final String[] selectionArgs) {
		initDatabase(getContext());

		if (null == uri) {
			throw new NullPointerException(String.format("%s.delete(): Null URI param", TAG));
		}

		FeatureChecks.beforeDatabaseAccess();

		final int rowsAffected;

		switch (URI_MATCHER.match(uri)) {
			case 1: {
				rowsAffected = mDatabase.delete("situations", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			case 2: {
				// The # pattern guarantees this segment is all digits, so it can be concatenated
				// into SQL as a number.
				final String id = uri.getPathSegments().get(1);
				if (TextUtils.isEmpty(selection)) {
					selection = ""; //$NON-NLS-1$
				} else {
					selection = " AND (" + selection + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				// For example, ".../situations/12" with selection "name=?" becomes "_id=12 AND
				// (name=?)", and an empty selection gives "_id=12"; selectionArgs are passed
				// unchanged, so they fill only the caller's placeholders.
				selection = "_id=" + id + selection; //$NON-NLS-1$

				rowsAffected = mDatabase.delete("situations", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			case 3: {
				rowsAffected = mDatabase.delete("components", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			case 4: {
				final String id = uri.getPathSegments().get(1);
				if (TextUtils.isEmpty(selection)) {
					selection = "";
				} else {
					selection = " AND (" + selection + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				selection = "_id=" + id + selection; //$NON-NLS-1$

				rowsAffected = mDatabase.delete("components", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			case 5: {
				rowsAffected = mDatabase.delete("wifi", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			case 6: {
				final String id = uri.getPathSegments().get(1);
				if (TextUtils.isEmpty(selection)) {
					selection = "";
				} else {
					selection = " AND (" + selection + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				selection = "_id=" + id + selection; //$NON-NLS-1$

				rowsAffected = mDatabase.delete("wifi", //$NON-NLS-1$
						selection,
						selectionArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException(String.format(
						"%s.delete(): Unknown URI param", TAG)); //$NON-NLS-1$
			}
		}

		// Nothing is sent when no row was deleted, or while a transaction is open, such as one
		// started by bulkInsert.
		if (false == mDatabase.inTransaction() && rowsAffected > 0) {
			/*
			 * Notify change and the backup service only when not part of a
			 * transaction.
			 */
			this.getContext().getContentResolver().notifyChange(uri, null);

			notifyBackupManager();
		}

		return rowsAffected;
	}

	@Override
	public final Uri insert(final Uri uri, final ContentValues values) {
		initDatabase(getContext());

		if (null == uri) {
			throw new NullPointerException(String.format("%s.insert(): Null URI param", TAG)); //$NON-NLS-1$
		}

		if (null == values) {
			throw new NullPointerException(String.format("%s.insert(): Null values param", TAG)); //$NON-NLS-1$
		}

		FeatureChecks.beforeDatabaseAccess();

		switch (URI_MATCHER.match(uri)) {
			case 1: {
				// insertOrThrow throws on most failures; a -1 id falls through to the SQLException
				// below. The returned URI is built from SituationUris.CONTENT_URI, not from the
				// request URI.
				final long id = mDatabase.insertOrThrow("situations", null, values); //$NON-NLS-1$

				if (id != -1) {
					final Uri resultUri = ContentUris.withAppendedId(SituationUris.CONTENT_URI, id);

					/*
					 * only notify change if the service is not part of a
					 * transaction.
					 */
					if (false == mDatabase.inTransaction()) {
						this.getContext().getContentResolver().notifyChange(resultUri, null);
						notifyBackupManager();
					}

					return resultUri;
				}
				break;
			}
			case 3: {
				// The nullColumnHack "serialized_bundle" lets an empty ContentValues still insert
				// a row, with that column set to NULL.
				final long id = mDatabase.insertOrThrow("components", "serialized_bundle", values); //$NON-NLS-1$ //$NON-NLS-2$

				if (id != -1) {
					final Uri resultUri = ContentUris.withAppendedId(ComponentColumns.componentsUri, id);

					/*
					 * only notify change if the service is not part of a
					 * transaction.
					 */
					if (false == mDatabase.inTransaction()) {
						this.getContext().getContentResolver().notifyChange(resultUri, null);
						notifyBackupManager();
					}

					return resultUri;
				}
				break;
			}
			case 5: {
				final long id = mDatabase.insertOrThrow("wifi", null, values); //$NON-NLS-1$

				if (id != -1) {
					final Uri resultUri = ContentUris.withAppendedId(WifiUris.CONTENT_URI, id);

					/*
					 * only notify change if the service is not part of a
					 * transaction.
					 */
					if (false == mDatabase.inTransaction()) {
						this.getContext().getContentResolver().notifyChange(resultUri, null);
						notifyBackupManager();
					}

					return resultUri;
				}
				break;
			}
			default: {
				throw new IllegalArgumentException(String.format("%s.insert(): Unknown URI %s", //$NON-NLS-1$
						TAG, uri.toString()));
			}
		}

		/*
		 * If anything failed, throw a SQLException, which is better than
		 * returning null
		 */
		throw new SQLException(String.format("%s.insert(): failed to insert row %s", TAG, //$NON-NLS-1$
				uri.toString()));
	}

	@Override
	public final int bulkInsert(final Uri uri, final ContentValues[] values) {
		initDatabase(getContext());

		if (null == uri) {
			throw new NullPointerException(String.format("%s.bulkInsert(): Null URI param", TAG)); //$NON-NLS-1$
		}

		if (null == values) {
			throw new NullPointerException(String.format("%s.bulkInsert(): Null values param", TAG)); //$NON-NLS-1$
		}

		// Only collection URIs are accepted; a single-row URI such as situations/3 falls to the
		// default branch.
		final Uri base;

		final String table;
		switch (URI_MATCHER.match(uri)) {
			case 1: {
				base = SituationUris.CONTENT_URI;
				table = "situations"; //$NON-NLS-1$
				break;
			}
			case 3: {
				base = ComponentColumns.componentsUri;
				table = "components"; //$NON-NLS-1$
				break;
			}
			case 5: {
				base = WifiUris.CONTENT_URI;
				table = "wifi"; //$NON-NLS-1$
				break;
			}
			default: {
				throw new IllegalArgumentException(String.format("%s.bulkInsert(): Unknown URI %s", //$NON-NLS-1$
						TAG, uri.toString()));
			}
		}

		// Each slot is filled with its row's URI. Because any failure throws, a returned count
		// always equals values.length.
		final Uri[] resultUri = new Uri[values.length];

		try {
			// All rows are written in one transaction; while it is open, per-row notification is
			// not done here, and delete, insert and update skip their own notifications.
			mDatabase.beginTransaction();

			for (int i = 0, length = values.length; i < length; i++) {
				final long id = mDatabase.insertOrThrow(table, null, values[i]);

				if (id != -1) {
					resultUri[i] = ContentUris.withAppendedId(base, id);
				} else {
					/*
					 * If anything failed, throw a exception, and the
					 * finally block will automatically rollback since
					 * the transaction was never marked successful.
					 */
					throw new SQLException(String.format("%s.bulkInsert(): failed to insert row %s", //$NON-NLS-1$
							TAG, uri.toString()));
				}
			}

			// endTransaction commits only if this line was reached. Otherwise every row is rolled
			// back, the exception propagates, and the notifications below never run.
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}

		// One change notification is sent per inserted row, then one backup notice. An empty
		// values array commits nothing, sends no row notifications, still notifies the backup
		// manager and returns 0.
		final ContentResolver contentResolver = getContext().getContentResolver();
		for (final Uri curUri : resultUri) {
			contentResolver.notifyChange(curUri, null);
		}
		notifyBackupManager();

		return resultUri.length;
	}

	@Override
	public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		initDatabase(getContext());

		if (null == uri) {
			throw new NullPointerException(String.format("%s.query(): Null URI param", TAG)); //$NON-NLS-1$
		}

		FeatureChecks.beforeDatabaseAccess();

		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {
			case 2: {
				final String id = uri.getPathSegments().get(1);

				queryBuilder.setTables("situations"); //$NON-NLS-1$
				// SQLiteQueryBuilder ANDs this clause with the caller's selection, so an id URI
				// can only narrow the result to that row.
				queryBuilder.appendWhere("_id=" + id); //$NON-NLS-1$
				break;
			}
			case 1: {
				queryBuilder.setTables("situations"); //$NON-NLS-1$
				break;
			}
			case 4: {
				final String id = uri.getPathSegments().get(1);

				queryBuilder.setTables("components"); //$NON-NLS-1$
				queryBuilder.appendWhere("_id=" + id); //$NON-NLS-1$
				break;
			}
			case 3: {
				queryBuilder.setTables("components"); //$NON-NLS-1$
				break;
			}
			case 5: {
				queryBuilder.setTables("wifi"); //$NON-NLS-1$
				break;
			}
			case 6: {
				final String id = uri.getPathSegments().get(1);

				queryBuilder.setTables("wifi"); //$NON-NLS-1$
				queryBuilder.appendWhere("_id=" + id); //$NON-NLS-1$
				break;
			}
			default: {
				throw new IllegalArgumentException(String.format("%s.query(): Unknown URI %s", //$NON-NLS-1$
						TAG, uri.toString()));
			}
		}

		// groupBy and having are not supported through this provider, so both are null.
		final Cursor cursor = queryBuilder.query(mDatabase,
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);
		// The cursor is registered on the request URI, so notifyChange on that URI, or on a URI
		// below it, tells the cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		initDatabase(getContext());

		if (null == uri) {
			throw new NullPointerException(String.format("%s.update(): Null URI param", TAG)); //$NON-NLS-1$
		}

		FeatureChecks.beforeDatabaseAccess();

		final int rowsAffected;

		switch (URI_MATCHER.match(uri)) {
			case 1: {
				rowsAffected = mDatabase.update("situations", values, selection, selectionArgs); //$NON-NLS-1$
				break;
			}
			case 2: {
				final String id = uri.getPathSegments().get(1);

				// For example, ".../components/5" with selection "enabled=?" yields "_id=5 AND
				// (enabled=?)".
				String effectiveSelection = String.format("%s=%s", "_id", id); //$NON-NLS-1$ //$NON-NLS-2$

				if (!TextUtils.isEmpty(selection)) {
					effectiveSelection += String.format(" AND (%s)", selection);
				}

				rowsAffected = mDatabase.update("situations", values, effectiveSelection, selectionArgs); //$NON-NLS-1$

				break;
			}
			case 3: {
				rowsAffected = mDatabase.update("components", values, selection, selectionArgs); //$NON-NLS-1$
				break;
			}
			case 4: {
				final String id = uri.getPathSegments().get(1);

				String effectiveSelection = String.format("%s=%s", "_id", id); //$NON-NLS-1$ //$NON-NLS-2$

				if (!TextUtils.isEmpty(selection)) {
					effectiveSelection += String.format(" AND (%s)", selection);
				}

				rowsAffected = mDatabase.update("components", values, effectiveSelection, selectionArgs); //$NON-NLS-1$

				break;
			}
			case 5: {
				rowsAffected = mDatabase.update("wifi", values, selection, selectionArgs); //$NON-NLS-1$
				break;
			}
			case 6: {
				final String id = uri.getPathSegments().get(1);

				String effectiveSelection = String.format("%s=%s", "_id", id); //$NON-NLS-1$ //$NON-NLS-2$

				if (!TextUtils.isEmpty(selection)) {
					effectiveSelection += String.format(" AND (%s)", selection);
				}

				rowsAffected = mDatabase.update("wifi", values, effectiveSelection, selectionArgs); //$NON-NLS-1$

				break;
			}
			default: {
				throw new IllegalArgumentException(String.format("%s.update(): Unknown URI %s", //$NON-NLS-1$
						TAG, uri.toString()));
			}
		}

		/*
		 * Only notify change if the table is not part of a transaction.
		 */
		if (false == mDatabase.inTransaction() && rowsAffected > 0) {
			// For example, values {triggered=1} notifies observers only, while {triggered=1,
			// name=x} also notifies the backup manager.
			if (values.size() == 1 && values.containsKey("triggered")) { //$NON-NLS-1$
				/*
				 * Changes to only the triggered column are not reported to
				 * the backup manager.
				 */
				this.getContext().getContentResolver().notifyChange(uri, null);
			} else {
				this.getContext().getContentResolver().notifyChange(uri, null);

				notifyBackupManager();
			}
		}

		return rowsAffected;
	}

	/**
	 * Notifies the backup manager of a change in data, if backup is supported.
	 */
	private void notifyBackupManager() {
		// BackupManager is reached by reflection, so the class is only looked up when
		// isBackupSupported returns true. Each call builds a new manager with the provider's
		// context and invokes dataChanged().
		if (FeatureChecks.isBackupSupported()) {
			try {
				final Class<?> managerClass = Class.forName("android.app.backup.BackupManager");
				final Method dataChanged = managerClass.getMethod("dataChanged");
				final Constructor<?> constructor = managerClass.getConstructor(Context.class);
				final Object manager = constructor.newInstance(getContext());
				dataChanged.invoke(manager);
			} catch (final ClassNotFoundException e) {
				// Every reflective failure is rethrown unchecked, so the calling write method
				// throws even though its database change has already been applied.
				throw new RuntimeException(e);
			} catch (final NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (final InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (final IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (final InstantiationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
