/*
 * Checks the situation provider through the application's ContentResolver, and the backup agent
 * through Robolectric's backup shadows. values() and component() build rows, insertSituation() and
 * count() wrap inserts and _count queries, and column(), imported from Background, reads one
 * column as strings. The provider tests cover each table's insert, query, update, batch, delete
 * and change notifications, then priorities for new situations, refused input, and renaming of the
 * defaults situation after a configuration change. The backup test backs up a small data set,
 * changes it, and restores it.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.soldevo.locale.Background.column;

import android.app.backup.BackupDataOutput;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.soldevo.locale.storage.backup.LocaleBackupAgent;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

/**
 * Situation data: the provider declared by the manifest, reached through a ContentResolver, and the backup agent.
 */
@RunWith(RobolectricTestRunner.class)
public final class DataTest {

	/**
	 * JUnit runs this after every test, failed ones included.
	 */
	@After
	public void settle() throws Exception {
		Background.settle();
	}

	/**
	 * The batch calls need the provider's authority, taken here from its content URI.
	 */
	private static final String AUTHORITY = LocaleProvider.CONTENT_URI.getAuthority();

	private final Context context = RuntimeEnvironment.getApplication();

	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Arguments alternate column and value. Byte arrays are stored as blobs and everything else as
	 * its String.valueOf text, so 1 becomes "1" and a null value would become the text "null".
	 */
	private static ContentValues values(final Object... pairs) {
		final ContentValues result = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			final Object v = pairs[i + 1];
			if (v instanceof byte[]) {
				result.put((String) pairs[i], (byte[]) v);
			} else {
				result.put((String) pairs[i], String.valueOf(v));
			}
		}
		return result;
	}

	/**
	 * A minimal component of the given type for one situation, with an empty serialised bundle;
	 * serializeBundle is why it declares Exception.
	 */
	private static ContentValues component(final long situationId, final int type) throws Exception {
		return values("situation_id", situationId, "type", type, "package", "com.example", "activity_class", "com.example.Edit", "blurb", "b", "serialized_bundle", LocaleHelper.serializeBundle(new Bundle()));
	}

	/**
	 * A null priority leaves the column out so the provider chooses it; the returned id is the
	 * last segment of the inserted row's URI.
	 */
	private long insertSituation(final String name, final Long priority) {
		final ContentValues v = values("name", name, "enabled", 1);
		if (null != priority) {
			v.put("priority", priority);
		}
		return ContentUris.parseId(resolver.insert(SituationUris.CONTENT_URI, v));
	}

	/**
	 * Reads the provider's "_count" column, which answers for both table and item URIs, e.g. 1 for
	 * a single item.
	 */
	private int count(final Uri uri) {
		return Integer.parseInt(column(resolver, uri, "_count").get(0));
	}

	/** Each table takes insert, query (table and item, _count), update, applyBatch and delete, and tells observers. */
	@Test
	public void providerServesEachTable() throws Exception {
		// Inserted before the observer is registered, so its notification is not recorded; it is
		// the parent row for the metadata and component entries.
		final long home = insertSituation("Home", null);
		final List<Uri> changes = new ArrayList<Uri>();
		resolver.registerContentObserver(LocaleProvider.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(final boolean selfChange, final Uri uri) {
				changes.add(uri);
			}
		});
		// Each entry: table URI, values to insert, a column, a new value for that column, and the
		// MIME type suffix.
		final Object[][] tables = {
				{ SituationUris.CONTENT_URI, values("name", "Work", "enabled", 1), "name", "Office", "situation" },
				{ SituationMetadataUris.CONTENT_URI, values("situation_id", home, "is_active", 0), "is_active", "1", "situation_metadata" },
				{ ComponentColumns.componentsUri, component(home, 1), "blurb", "c", "component" },
				{ WifiUris.CONTENT_URI, values("mac", "00:11", "latitude", 1, "longitude", 2), "latitude", "3", "wifi" } };
		for (final Object[] t : tables) {
			final Uri table = (Uri) t[0];
			final String col = (String) t[2];
			changes.clear();
			final Uri item = resolver.insert(table, (ContentValues) t[1]);
			assertEquals("vnd.android.cursor.dir/vnd.locale." + t[4], resolver.getType(table));
			assertEquals("vnd.android.cursor.item/vnd.locale." + t[4], resolver.getType(item));
			// The table count is taken after the insert, so the delete must leave exactly one row
			// fewer.
			final int rows = count(table);
			assertEquals(1, count(item));
			assertEquals(1, resolver.update(item, values(col, t[3]), null, null));
			assertEquals(Arrays.asList(t[3]), column(resolver, item, col));
			// The assert step confirms the update; the second step writes the inserted values
			// back, so the column returns to them, e.g. "Office" back to "Work".
			resolver.applyBatch(AUTHORITY, new ArrayList<ContentProviderOperation>(Arrays.asList(
					ContentProviderOperation.newAssertQuery(item).withValues(values(col, t[3])).withExpectedCount(1).build(),
					ContentProviderOperation.newUpdate(item).withValues((ContentValues) t[1]).build())));
			assertEquals(((ContentValues) t[1]).getAsString(col), column(resolver, item, col).get(0));
			assertEquals(1, resolver.delete(item, null, null));
			assertEquals(rows - 1, count(table));
			// Four notifications on the item URI, from the insert, update, batch update and
			// delete; the assert query adds none. The list is checked with no wait, so delivery is
			// expected before the calls return.
			assertEquals(Arrays.asList(item, item, item, item), changes);
		}
	}

	/** New situations go after the others; the defaults situation (priority Integer.MAX_VALUE) stays last. */
	@Test
	public void newSituationsTakeTheNextPriority() {
		// With the defaults row at Integer.MAX_VALUE, A and B still get 0 and 1, so the next
		// priority is not counted on from the defaults row.
		insertSituation("Default", (long) Integer.MAX_VALUE);
		insertSituation("A", null);
		insertSituation("B", null);
		assertEquals(Arrays.asList(Integer.toString(Integer.MAX_VALUE), "0", "1"), column(resolver, SituationUris.CONTENT_URI, "priority"));
	}

	/** Unknown URIs, values the schema refuses, conditions on the defaults and a failing batch change nothing. */
	@Test
	public void providerRefusesUnknownUrisAndBadValues() throws Exception {
		// An unknown path has no type and its updates and deletes touch nothing.
		final Uri unknown = Uri.withAppendedPath(LocaleProvider.CONTENT_URI, "unknown");
		assertNull(resolver.getType(unknown));
		assertEquals(0, resolver.update(unknown, values("name", "x"), null, null));
		assertEquals(0, resolver.delete(unknown, null, null));
		final long defaults = insertSituation("Default", (long) Integer.MAX_VALUE);
		// Each insert must throw SQLException: an unknown path, enabled set to 2, and a type-0
		// component on the defaults situation; fail names the URI if one goes through.
		for (final Object[] bad : new Object[][] { { unknown, values("name", "x") }, { SituationUris.CONTENT_URI, values("name", "x", "enabled", 2) },
				{ ComponentColumns.componentsUri, component(defaults, 0) } }) {
			try {
				resolver.insert((Uri) bad[0], (ContentValues) bad[1]);
				fail(bad[0].toString());
			} catch (final SQLException expected) {
			}
		}
		// The insert succeeds but the assert expecting no wifi rows then fails, so the whole batch
		// throws, and the count of 0 afterwards shows the insert did not stay.
		try {
			resolver.applyBatch(AUTHORITY, new ArrayList<ContentProviderOperation>(Arrays.asList(
					ContentProviderOperation.newInsert(WifiUris.CONTENT_URI).withValues(values("mac", "00:11", "latitude", 1, "longitude", 2)).build(),
					ContentProviderOperation.newAssertQuery(WifiUris.CONTENT_URI).withExpectedCount(0).build())));
			fail();
		} catch (final OperationApplicationException expected) {
		}
		assertEquals(0, count(WifiUris.CONTENT_URI));
		// The refused component insert left no component row either.
		assertEquals(0, count(ComponentColumns.componentsUri));
	}

	/** SituationDefaultsUpdater: on a configuration change the defaults situation takes the localised name. */
	@Test
	public void defaultsSituationTakesTheLocalisedName() throws Exception {
		final long id = insertSituation("Standard", (long) Integer.MAX_VALUE);
		// onConfigurationChanged is called directly on the local provider, with a copy of the
		// current configuration.
		resolver.acquireContentProviderClient(AUTHORITY).getLocalContentProvider()
				.onConfigurationChanged(new Configuration(context.getResources().getConfiguration()));
		final Uri item = ContentUris.withAppendedId(SituationUris.CONTENT_URI, id);
		// Polls up to 100 times at 50 ms, since the rename is expected to land after the call
		// returns.
		for (int i = 0; i < 100 && "Standard".equals(column(resolver, item, "name").get(0)); i++) {
			Thread.sleep(50);
		}
		assertEquals(context.getString(R.string.editsituation_defaults_name), column(resolver, item, "name").get(0));
	}

	/** The agent backs the situations up through SituationBackupHelper and restores them in place of the data there is. */
	@Test
	public void backupAgentBacksUpAndRestoresTheSituations() throws Exception {
		final long home = insertSituation("Home", null);
		resolver.insert(ComponentColumns.componentsUri, component(home, 1));
		insertSituation("Default", (long) Integer.MAX_VALUE);
		resolver.insert(WifiUris.CONTENT_URI, values("mac", "00:11", "latitude", 1, "longitude", 2));
		// The installation preference flag must be true before backup and false after it; its key
		// is used as it stands.
		final String prefs = "com.soldevo.locale.preferences.installation";
		final String flag = "GExCrQq8DDtzOxqeKbY5ALjBM9nks4";
		assertTrue(LocaleHelper.getPreferenceBoolean(context, prefs, flag));

		// The agent is built through BackupAgentController; the state file lives in the files
		// directory and is opened for reading and writing, created if absent.
		final LocaleBackupAgent agent = BackupAgentController.of(new com.soldevo.locale.providers.LocaleBackupAgent()).create().get();
		final ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getFilesDir(), "state"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		final BackupDataOutput output = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, output, state);
		assertFalse(LocaleHelper.getPreferenceBoolean(context, prefs, flag));

		// Every entity the backup wrote is fed back into a restore input, and one of their keys
		// must be the SituationBackupHelper XML key.
		final BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
		final List<String> keys = new ArrayList<String>();
		for (final BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities()) {
			keys.add(entity.key());
			input.addEntity(entity);
		}
		assertTrue(keys.toString(), keys.contains("SituationBackupHelper:com.soldevo.locale.backup.XML"));

		// After backup a situation is added and the wifi rows are deleted; restoring with app
		// version 1 must bring back exactly Home and Default, the one component, a metadata row
		// for each of the two situations and the wifi row, with "Later" gone.
		insertSituation("Later", null);
		resolver.delete(WifiUris.CONTENT_URI, null, null);
		agent.onRestore(input.build(), 1, state);
		assertEquals(Arrays.asList("Home", "Default"), column(resolver, SituationUris.CONTENT_URI, "name"));
		assertEquals(Arrays.asList("com.example.Edit"), column(resolver, ComponentColumns.componentsUri, "activity_class"));
		assertEquals(2, count(SituationMetadataUris.CONTENT_URI));
		assertEquals(Arrays.asList("00:11"), column(resolver, WifiUris.CONTENT_URI, "mac"));
	}
}
