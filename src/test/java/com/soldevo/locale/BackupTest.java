/*
 * Robolectric tests that drive backup and restore through the home screen, the backup service and
 * the manage-space screen. Results are checked in the content provider, the gzip files and shown
 * toasts. Before each test, one main preference is set and external storage is mounted with write
 * permission. Activities are built through start, and service starts are only recorded, so
 * runBackupService runs them by hand. After each test, Background.settle waits for the support
 * library's loader tasks.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.column;
import static com.soldevo.locale.Background.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.soldevo.locale.storage.backup.SituationBackupServiceInternal;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.ui.activities.ManageSpaceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup to storage from the home menu, restore from the home prompt, internal backup, manage space. */
@RunWith(RobolectricTestRunner.class)
public final class BackupTest {

	@After
	public void settleBackground() throws Exception {
		Background.settle();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private final ContentResolver resolver = app.getContentResolver();

	private final File external = new File(Environment.getExternalStorageDirectory(), "com.soldevo.locale.backup.xml.gz");

	@Before
	public void agreedAndMounted() {
		// Stores true under this key in the main preferences before any activity is built.
		LocaleHelper.getPreferences(app, "com.soldevo.locale.preferences.main").edit().putBoolean("apKKqbl0TqO4wqZXq7joMoOaVPbvMS", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Lets the loaders' background work end. */
	private static void settle() throws InterruptedException {
		// The pause lets loaders hand their work to the pool before the active count is polled.
		// Polling at once could see zero before a task has begun.
		Thread.sleep(200);
		waitFor(() -> 0 == ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount());
	}

	private static FragmentActivity start(final Class<? extends FragmentActivity> c) {
		// Sets the package signature before building, so the activity created next sees the
		// installed package.
		Background.install();
		final FragmentActivity activity = Robolectric.buildActivity(c, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static AlertDialog dialog(final FragmentActivity activity, final Class<?> c) throws InterruptedException {
		// Waits until the dialog fragment, tagged with its class name, has been added, because
		// findFragmentByTag returns null until its transaction runs.
		waitFor(() -> null != activity.getSupportFragmentManager().findFragmentByTag(c.getName()));
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(c.getName())).getDialog();
	}

	/** The system's part: builds the options panel (the activity's and its fragments' items). */
	private static RoboMenuItem backupItem(final FragmentActivity activity) {
		final RoboMenu menu = new RoboMenu(activity);
		// Builds the options panel as the system does, letting fragments add their items, so
		// R.id.menu_backup can be found.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return (RoboMenuItem) menu.findItem(R.id.menu_backup);
	}

	/** Runs the service start the app asked for last, as Android would. */
	private void runBackupService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = null;
		// Drains every recorded service start and keeps the last one. If none was recorded, intent
		// stays null and the next line throws.
		for (Intent next; null != (next = shadowOf(app).getNextStartedService());) {
			intent = next;
		}
		assertEquals(SituationBackupServiceInternal.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(SituationBackupServiceInternal.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Inserts an enabled situation plus one component row per type, each with an empty serialized
	 * bundle and a blurb of name plus type, such as Work0. Returns the new situation's ID.
	 */
	private long situation(final String name, final long priority, final int... componentTypes) throws Exception {
		final ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("enabled", 1);
		v.put("priority", priority);
		final long id = ContentUris.parseId(resolver.insert(SituationUris.CONTENT_URI, v));
		for (final int type : componentTypes) {
			final ContentValues c = new ContentValues();
			c.put("situation_id", id);
			c.put("type", type);
			c.put("package", "com.example");
			c.put("activity_class", "com.example.Edit" + type);
			c.put("blurb", name + type);
			c.put("serialized_bundle", LocaleHelper.serializeBundle(new Bundle()));
			resolver.insert(ComponentColumns.componentsUri, c);
		}
		return id;
	}

	private static String gunzip(final File file) throws Exception {
		try (Scanner s = new Scanner(new GZIPInputStream(new FileInputStream(file)), "UTF-8")) {
			// The \A delimiter makes next() return the whole decompressed text as a single token.
			return s.useDelimiter("\\A").next();
		}
	}

	/** The home menu backs two situations up to storage; with the provider emptied, the home prompt restores them. */
	@Test
	public void backupFromHomeMenuThenRestoreFromHomePrompt() throws Exception {
		situation("Work", 0, 0, 1);
		situation("Standard", Integer.MAX_VALUE, 1);
		FragmentActivity home = start(LocaleHomeActivity.class);
		final FragmentActivity h = home;
		waitFor(() -> backupItem(h).isVisible());
		// Drops service starts recorded earlier, so the start that runBackupService finds comes
		// from the backup click.
		shadowOf(app).clearStartedServices();
		backupItem(home).click();
		dialog(home, BackupDialogFragment.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runBackupService();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.home_dialog_backup_toast_succeeded)));
		final String xml = gunzip(external);
		assertTrue(xml, xml.contains("<locale_data locale_version_code=\"1\""));
		assertTrue(xml, xml.contains("<name>Work</name>") && xml.contains("<activity_class>com.example.Edit0</activity_class>"));

		// Empties all three tables so the freshly started home screen has backed-up data to offer
		// for restore.
		for (final Uri uri : new Uri[] { ComponentColumns.componentsUri, SituationMetadataUris.CONTENT_URI, SituationUris.CONTENT_URI }) {
			resolver.delete(uri, null, null);
		}
		assertEquals(0, column(resolver, SituationUris.CONTENT_URI, "name").size());
		home = start(LocaleHomeActivity.class);
		dialog(home, RestoreHomeDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Restore runs in the background. Waiting for both rows and then settling makes the column
		// reads below see finished data.
		waitFor(() -> 2 == column(resolver, SituationUris.CONTENT_URI, "name").size());
		settle();
		assertEquals(Arrays.asList("Work", app.getString(R.string.editsituation_defaults_name)), column(resolver, SituationUris.CONTENT_URI, "name"));
		// Work0, Work1 and Standard1 show every component restored in insertion order. Standard's
		// situation name comes back as the localized defaults name.
		assertEquals(Arrays.asList("Work0", "Work1", "Standard1"), column(resolver, ComponentColumns.componentsUri, "blurb"));
		assertEquals(2, column(resolver, SituationMetadataUris.CONTENT_URI, "_id").size());
	}

	/** The backup item shows only while storage is mounted; the media broadcast makes the loader look again. */
	@Test
	public void backupItemFollowsMountedStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		final FragmentActivity home = start(LocaleHomeActivity.class);
		// Lets the loader's first check finish while storage is unmounted, before asserting that
		// the item is hidden.
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(BackupMenuFragment.class.getName()));
		settle();
		assertFalse(backupItem(home).isVisible());
		// The state is set before the mount broadcast, so the loader's new look sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		waitFor(() -> backupItem(home).isVisible());
	}

	/** A backup that cannot be written is reported by a toast. */
	@Test
	public void failedBackupShowsFailureToast() throws Exception {
		// An external-storage directory that was never created makes writing the backup fail.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "missing").toPath());
		SituationBackupServiceInternal.startAsToast(app);
		runBackupService();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.home_dialog_backup_toast_failed)));
	}

	/** A corrupt backup file is not offered; a file that fails while restoring is reported by a toast. */
	@Test
	public void corruptBackupIsNotOfferedAndFailsToRestore() throws Exception {
		// Plain text where gzip is expected, so the file cannot be read as a backup.
		try (FileOutputStream out = new FileOutputStream(external)) {
			out.write("not a backup".getBytes("UTF-8"));
		}
		final FragmentActivity home = start(LocaleHomeActivity.class);
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(RestorePromptFragment.class.getName()));
		settle();
		assertNull(home.getSupportFragmentManager().findFragmentByTag(RestoreHomeDialog.class.getName()));

		// Adds the restore dialog by hand for the corrupt file to check that restoring it ends in
		// the failure toast.
		home.getSupportFragmentManager().beginTransaction().add(RestoreHomeDialog.newInstance(external.getPath()), RestoreHomeDialog.class.getName()).commit();
		dialog(home, RestoreHomeDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.home_dialog_restore_toast_failed)));
	}

	/** A change of data (internal backup on by default) writes files/backup.xml.gz. */
	@Test
	public void dataChangeWritesInternalBackup() throws Exception {
		situation("Work", 0, 1);
		// Inserting the situation records a backup-service start, which is run here as the system
		// would.
		runBackupService();
		final File internal = app.getFileStreamPath("backup.xml.gz");
		waitFor(() -> internal.length() > 0);
		// A nonzero length can appear while the file is still being written. The pause lets the
		// gzip stream finish before the file is read.
		Thread.sleep(100);
		assertTrue(gunzip(internal).contains("<name>Work</name>"));
	}

	/** The manage-space screen opens and loads its configuration value. */
	@Test
	public void manageSpaceOpens() throws Exception {
		final FragmentActivity activity = start(ManageSpaceActivity.class);
		final ManageSpaceFragment fragment = (ManageSpaceFragment) activity.getSupportFragmentManager().findFragmentByTag(ManageSpaceFragment.class.getName());
		assertNotNull(fragment);
		// A registered loader 0 shows the fragment has started loading its configuration value.
		assertNotNull(fragment.getLoaderManager().getLoader(0));
	}
}
