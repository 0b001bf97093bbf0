/*
 * Drives the app's support flows under Robolectric against a local support server that writes each
 * post it receives as a file in a temporary folder. Before each test the server starts on a free
 * port, and the LocalEndpoints shadow points the base-URL setting at that port, so service posts
 * and help links use it. Helpers open the support screen with or without a mail app, drain the
 * started-service queue, run the chosen service and wait for its record file to appear. The tests
 * check the mail intent, the server record, address suggestions from the owner's profile, refused
 * input, help page links and crash reports.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.waitFor;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.service.SupportSubmitService;
import com.soldevo.locale.ui.activities.LocaleHelpActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.ui.activities.SupportActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.SupportServer;

/** Support message (mail or support server), help pages, crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportTest.LocalEndpoints.class)
public final class SupportTest {

	/** Points the base-URL setting at the stand-in server's free port. */
	@Implements(ServiceEndpoints.class)
	public static final class LocalEndpoints {
		/**
		 * Static because shadow methods are static; startServer sets it before each test, and
		 * getSetting and the help test read it.
		 */
		static int port;

		@Implementation
		protected static String getSetting(final Context context, final int resId) {
			return R.string.config_service_base_url == resId ? "http://localhost:" + port : context.getString(resId);
		}
	}

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private SupportServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, which is read back on the next line; records
		// land in this test's temporary folder, which kept() scans.
		server = new SupportServer(0, folder.getRoot());
		LocalEndpoints.port = server.getPort();
	}

	@After
	public void stopServer() throws Exception {
		// Background.settle() runs before the server stops, so background work still under way is
		// not cut off from it.
		Background.settle();
		server.stop();
	}

	/** The app's last start request for the service, or null. */
	private Intent started(final Class<?> service) {
		Intent found = null;
		// Each call empties the queue of started services, so a later call will not see the same
		// start again; the last match wins, e.g. for starts A, S, S of service S, the second S is
		// returned.
		for (Intent next; null != (next = shadowOf(app).getNextStartedService()); ) {
			found = service.getName().equals(next.getComponent().getClassName()) ? next : found;
		}
		return found;
	}

	/** Runs the service as the app started it and returns the record the stand-in kept of its post. */
	private String kept(final Class<? extends android.app.Service> service, final String kind) throws Exception {
		// The service is created and started once, with start id 1, using the intent the app sent,
		// so it sees the same extras.
		Robolectric.buildService(service, started(service)).create().startCommand(0, 1);
		// Waits until exactly one file whose name begins with kind, such as "support" or "crash",
		// is in the folder.
		waitFor(() -> 1 == folder.getRoot().list((dir, name) -> name.startsWith(kind)).length);
		return new String(Files.readAllBytes(folder.getRoot().listFiles((dir, name) -> name.startsWith(kind))[0].toPath()), "UTF-8");
	}

	/** The home screen's support menu item opens the support screen; its loaders have run once this returns. */
	private SupportActivity support(final boolean mailApp) throws InterruptedException {
		if (mailApp) {
			// An activity that resolves the empty email intent makes the support screen take its
			// mail-app path.
			final ResolveInfo info = new ResolveInfo();
			info.activityInfo = new android.content.pm.ActivityInfo();
			info.activityInfo.packageName = "com.example.mail";
			info.activityInfo.name = "com.example.mail.Compose";
			info.activityInfo.exported = true;
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.nonLocalizedLabel = "Mail";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(SupportActivity.getEmptyEmailIntent(), info);
		}
		final LocaleHomeActivity home = Robolectric.buildActivity(LocaleHomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_support);
		final SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// With no mail app the address field is shown, and with one it is absent, so the wait ends
		// only once the screen has chosen its layout and no loader is running.
		waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders() && mailApp == (null == activity.findViewById(R.id.edit_text)));
		return activity;
	}

	private static void type(final SupportActivity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void mailAppGetsTheMessageWithDeviceDetails() throws Exception {
		final SupportActivity activity = support(true);
		type(activity, R.id.message, "Situations do not switch");
		shadowOf(activity).clickMenuItem(R.id.menu_send);

		// Sending starts the mail app directly; its text begins with the message on its own line
		// and then carries device details such as the SDK level.
		final Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Situations do not switch\n"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android SDK: 35\n"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void supportServerGetsTheMessageWithDeviceDetails() throws Exception {
		final SupportActivity activity = support(false);
		type(activity, R.id.edit_text, "user@example.com");
		type(activity, R.id.message, "Situations do not switch");
		shadowOf(activity).clickMenuItem(R.id.menu_send);
		// The screen closes as soon as the message is handed on, before the service has run.
		assertTrue(activity.isFinishing());

		final String kept = kept(SupportSubmitService.class, "support");
		// The record starts with the address, a fixed subject and the message, one "name: value"
		// line each.
		assertTrue(kept, kept.startsWith("email: user@example.com\nsubject: Locale\nmessage: Situations do not switch\n"));
		assertTrue(kept, kept.contains("Installation ID: " + DeviceIdentifiers.getInstallationId(app) + "\n"));
		// The entered address is also stored in the main preferences under this key.
		assertEquals("user@example.com", LocaleHelper.getPreferences(app, "com.soldevo.locale.preferences.main").getString("rnoooP5So34nBmcPOwfYvSIhoqEZOe", null));
	}

	/** The owner's profile: one email and one phone row, filtered by the mimetype the query asks for. */
	public static final class Profile extends ContentProvider {
		/**
		 * Row i of the cursor carries id i and the value; the first entry of each pair is the
		 * mimetype that query matches against.
		 */
		private static final String[][] DATA = { { Email.CONTENT_ITEM_TYPE, "me@example.com" }, { Phone.CONTENT_ITEM_TYPE, "555-0100" } };

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(final Uri u, final String[] p, final String s, final String[] a, final String o) {
			final MatrixCursor c = new MatrixCursor(p);
			// A query on the profile URI returns one row whose only value is "me", so its
			// projection must have one column.
			if (ContactsContract.Profile.CONTENT_URI.equals(u)) {
				c.addRow(new Object[] { "me" });
			}
			for (int i = 0; !ContactsContract.Profile.CONTENT_URI.equals(u) && i < DATA.length; i++) {
				if (null == a || DATA[i][0].equals(a[0])) {
					// Each row has two values, so the projection here must name two columns.
					c.addRow(new Object[] { i, DATA[i][1] });
				}
			}
			return c;
		}
		@Override public String getType(final Uri u) { return null; }
		@Override public Uri insert(final Uri u, final ContentValues v) { return null; }
		@Override public int delete(final Uri u, final String s, final String[] a) { return 0; }
		@Override public int update(final Uri u, final ContentValues v, final String s, final String[] a) { return 0; }
	}

	@Test
	public void addressSuggestionsOfferOnlyTheProfileEmails() throws Exception {
		// Registering under the contacts authority routes the screen's profile queries to Profile.
		Robolectric.setupContentProvider(Profile.class, ContactsContract.AUTHORITY);
		final SimpleCursorAdapter suggestions = (SimpleCursorAdapter) ((AutoCompleteTextView) support(false).findViewById(R.id.edit_text)).getAdapter();
		// An empty filter still runs the query, which fills the adapter in the background.
		suggestions.getFilter().filter("");
		waitFor(() -> 0 < suggestions.getCount());
		// The phone row is left out, so the email is the only suggestion.
		assertEquals(1, suggestions.getCount());
		assertEquals("me@example.com", suggestions.convertToString((Cursor) suggestions.getItem(0)).toString());
	}

	@Test
	public void emptyMessageOrBadAddressIsRefused() throws Exception {
		final SupportActivity activity = support(false);
		type(activity, R.id.edit_text, "user@example.com");
		shadowOf(activity).clickMenuItem(R.id.menu_send);
		// A valid address with no message is refused, with the error set on the message field.
		assertEquals(app.getString(R.string.support_message_error), ((EditText) activity.findViewById(R.id.message)).getError().toString());

		// An ill-formed address is refused on the address field even with a message set; the
		// screen stays open.
		type(activity, R.id.edit_text, "user-at-example");
		type(activity, R.id.message, "Situations do not switch");
		shadowOf(activity).clickMenuItem(R.id.menu_send);
		assertNotNull(((EditText) activity.findViewById(R.id.edit_text)).getError());
		assertFalse(activity.isFinishing());
		// started() drains the queue, so null means no submit service was started at all since the
		// screen opened.
		assertNull(started(SupportSubmitService.class));
	}

	@Test
	public void helpOpensTheHelpPageOfTheAskingScreen() {
		final TimeConditionActivity editor = Robolectric.buildActivity(TimeConditionActivity.class,
				new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION")).setup().get();
		shadowOf(editor).clickMenuItem(R.id.soldevo_locale_menu_help);
		final Intent page = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The link is the base URL, then "/locale/help/", then the asking screen's class name plus
		// ".html".
		assertEquals("http://localhost:" + LocalEndpoints.port + "/locale/help/TimeConditionActivity.html", page.getDataString());

		// The help screen hands its URL on to a viewing activity and closes.
		final LocaleHelpActivity help = Robolectric.buildActivity(LocaleHelpActivity.class, new Intent("com.soldevo.locale.intent.action.HELP")
				.putExtra("com.soldevo.locale.intent.extra.HELP_URL", page.getDataString())).setup().get();
		assertEquals(page.getDataString(), shadowOf(help).getNextStartedActivity().getDataString());
		assertTrue(help.isFinishing());
	}

	@Test
	public void uncaughtExceptionSendsACrashReport() throws Exception {
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The app installs its logger as the default handler; the test calls it directly rather
		// than crashing a thread.
		assertTrue(handler instanceof UncaughtExceptionLogger);
		// The logger ends the process after reporting; refuse that exit so the test can go on.
		System.setSecurityManager(new SecurityManager() {
			// Empty overrides grant every other permission, including the one
			// setSecurityManager(null) needs in the finally block.
			@Override
			public void checkPermission(final Permission perm) {
			}

			@Override
			public void checkPermission(final Permission perm, final Object context) {
			}

			@Override
			public void checkExit(final int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash under test"));
		} catch (final SecurityException exit) {
			// checkExit turns the exit into this exception, whose text carries the status; the
			// logger is expected to exit with 0.
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Removing the manager keeps it from refusing exits in later tests.
			System.setSecurityManager(null);
		}

		final String kept = kept(ExceptionService.class, "crash");
		// The crash record starts with the package name and carries the exception's class and
		// message.
		assertTrue(kept, kept.startsWith("package_name: com.soldevo.locale\n"));
		assertTrue(kept, kept.contains("java.lang.IllegalStateException: crash under test"));
	}
}
