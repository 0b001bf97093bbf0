package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.soldevo.locale.service.EtService;
import com.soldevo.locale.storage.configuration.ConfigurationService;
import com.soldevo.locale.ui.activities.DialogActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Check-in, configuration, licence, expiry, signature, integrity. */
@RunWith(RobolectricTestRunner.class)
public final class LicenceTest {

	private static final String MAIN = "com.soldevo.locale.preferences.main";
	private static final String ENABLED = "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1";

	private final Application app = RuntimeEnvironment.getApplication();

	private static void join(final String threadName) throws InterruptedException {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (threadName.equals(thread.getName())) {
				thread.join(5000);
			}
		}
	}

	/** A configuration zip of version 2 holding {@code entries}. */
	private static byte[] zip(final String entries) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("configuration.xml"));
			out.write(("<configuration><entries><entry><key>lvMlH8bSWzmOqGoPSzusmtV4O</key><integer>2</integer></entry>" + entries
					+ "</entries><plugins></plugins></configuration>").getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/** The app holds a configuration.zip from an earlier install and has loaded it. */
	private void configure(final String entries) throws Exception {
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("configuration.zip"))) {
			out.write(zip(entries));
		}
		shipped = LocaleApplication.getCache(app).getConfiguration();
		LocaleApplication.getCache(app).configuration = Configuration2.loadFromInternalFile(app);
	}

	private Configuration2 shipped;

	/** The app's configuration is kept across tests: the one it had comes back. */
	@After
	public void restoreConfiguration() throws Exception {
		Background.settle();
		if (null != shipped) {
			LocaleApplication.getCache(app).configuration = shipped;
		}
	}

	/** Starts the home screen (EULA agreed, engine on) and returns the dialog screen it hands over to. */
	private Intent homeHandsOver() throws Exception {
		LocaleHelper.getPreferences(app, MAIN).edit().putBoolean("apKKqbl0TqO4wqZXq7joMoOaVPbvMS", true).putBoolean(ENABLED, true).commit();
		final LocaleHomeActivity home = Robolectric.buildActivity(LocaleHomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		waitFor(home::isFinishing);
		Intent next;
		while (null != (next = shadowOf(app).getNextStartedActivity())) {
			if (DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError("no dialog started");
	}

	/** Shows the dialog screen; its fragment turns the engine off. */
	private void showAndEngineOff(final Intent dialog, final Class<?> fragment) throws Exception {
		assertEquals(fragment.getName(), dialog.getStringExtra(DialogActivity.classExtraKey));
		final DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		waitFor(() -> !LocaleHelper.getPreferences(app, MAIN).getBoolean(ENABLED, true));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(fragment.getName()));
	}

	private String nextService() {
		final Intent intent = shadowOf(app).getNextStartedService();
		return null == intent ? null : intent.getComponent().getClassName();
	}

	private void waitForService(final Class<?> service) throws InterruptedException {
		final boolean[] seen = { false };
		waitFor(() -> seen[0] |= service.getName().equals(nextService()));
	}

	/** The forced check-in downloads the configuration from the server; an unsigned one is not installed. */
	@Test
	public void checkInDownloadsConfiguration() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		final byte[] body = zip("<entry><key>tR2eBmY8J3NEFdc7CXGCHdolk</key><integer>5</integer></entry>");
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8917), 0);
		server.createContext("/locale/configuration.zip", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			EtService.startUpdate(app, true);
			final Intent et = shadowOf(app).getNextStartedService();
			final ServiceController<EtService> checkIn = Robolectric.buildService(EtService.class, et).create().startCommand(0, 1);
			waitForService(ConfigurationService.class);
			checkIn.destroy();
			final ServiceController<ConfigurationService> download = Robolectric.buildService(ConfigurationService.class).create().startCommand(0, 1);
			waitFor(() -> 1 == requests.get());
			download.destroy();
			join(ConfigurationService.class.getSimpleName());
			// The download is not signed with a known certificate: the app keeps its configuration.
			assertFalse(app.getFileStreamPath("configuration.zip").exists());
			assertFalse(LocaleApplication.getCache(app).getConfiguration().genericConfig.hasInteger("tR2eBmY8J3NEFdc7CXGCHdolk"));
		} finally {
			server.stop(0);
		}
	}

	/** configuration.zip installed, deleted, then installed again with a newer version: the running app loads each one. */
	@Test
	public void configurationInstalledAgainAfterDeletionIsLoaded() throws Exception {
		final AppContainer container = new AppContainer(app);
		try {
			assertEquals(1, container.getConfiguration().genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O")); // the first load is done
			final File download = File.createTempFile("configuration", ".zip");
			java.nio.file.Files.write(download.toPath(), zip(""));
			AppContainer.installConfiguration(app, download);
			waitFor(() -> 2 == container.getConfiguration().genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O"));
			assertTrue(app.getFileStreamPath("configuration.zip").delete());
			Thread.sleep(500); // the deletion reaches the app's watcher
			// the later entry of the version key replaces the first
			java.nio.file.Files.write(download.toPath(), zip("<entry><key>lvMlH8bSWzmOqGoPSzusmtV4O</key><integer>3</integer></entry>"));
			AppContainer.installConfiguration(app, download);
			waitFor(() -> 3 == container.getConfiguration().genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O"));
		} finally {
			container.thread.quit();
		}
	}

	/** Without a network the check-in waits in ConnectivityService. */
	@Test
	public void offlineCheckInWaitsForNetwork() {
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EtService.startUpdate(app, true);
		assertEquals(com.soldevo.locale.service.ConnectivityService.class.getName(), nextService());
	}

	/** A second check-in within a day does nothing unless forced. */
	@Test
	public void checkInRunsOncePerDay() throws Exception {
		LocaleHelper.putLongPreference(app, "com.soldevo.locale.preferences.installation", "t8oGSkfrmOVG9Kqm1mNSrOA4Db9Jkj", System.currentTimeMillis());
		Robolectric.buildService(EtService.class, new Intent(app, EtService.class)).create().startCommand(0, 1).destroy();
		join(EtService.class.getSimpleName());
		assertEquals(null, nextService());
	}

	/** The licence server refuses; the home screen gives way to the unlicensed dialog, which turns the engine off. */
	@Test
	public void refusedLicenceLocksHome() throws Exception {
		assertTrue(new LicenseKeyStore(app).isInstalled());
		EtService.startUpdate(app, true);
		final ServiceController<EtService> checkIn = Robolectric.buildService(EtService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> !new LicenseKeyStore(app).isInstalled());
		checkIn.destroy();
		showAndEngineOff(homeHandsOver(), UnlicensedDialogFragment.class);
	}

	/** The stored answer is encoded; a value changed by hand counts as not licensed. */
	@Test
	public void changedLicenceValueIsRefused() {
		LocaleHelper.getPreferences(app, "com.soldevo.locale.preferences.installation").edit().putString("RSRGhtS1RtZ2Hk1RgBLcTlqYv7X4K7", "256").commit();
		assertFalse(new LicenseKeyStore(app).isInstalled());
	}

	/** A required version above the app's gives the expired dialog, the engine off and a forced check-in. */
	@Test
	public void requiredVersionExpires() throws Exception {
		configure("<entry><key>tR2eBmY8J3NEFdc7CXGCHdolk</key><integer>2</integer></entry>");
		showAndEngineOff(homeHandsOver(), ExpiredDialogFragment.class);
		waitForService(EtService.class);
	}

	/** A newest version above the app's prompts for the update, which opens the market. */
	@Test
	public void newerVersionPromptsUpdate() throws Exception {
		configure("<entry><key>SBQdr42wnzzdSKzwt3oqmd6Lg</key><integer>2</integer></entry>");
		LocaleHelper.getPreferences(app, MAIN).edit().putBoolean("apKKqbl0TqO4wqZXq7joMoOaVPbvMS", true).commit();
		final LocaleHomeActivity home = Robolectric.buildActivity(LocaleHomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		waitFor(() -> null != home.getSupportFragmentManager().findFragmentByTag(UpdateDialogFragment.class.getName()));
		final DialogFragment update = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(UpdateDialogFragment.class.getName());
		((android.app.AlertDialog) update.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.soldevo.locale", shadowOf(home).getNextStartedActivity().getDataString());
		assertFalse(home.isFinishing());
	}

	/** With the check switched on, an unknown signing certificate leads to the unlicensed dialog. */
	@Test
	public void unknownSignatureLocksHome() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		configure("<entry><key>cAehljmQfSXZIXnVvBUuegAfl</key><boolean>true</boolean></entry>");
		showAndEngineOff(homeHandsOver(), UnlicensedDialogFragment.class);
	}

	/** A package whose code entry does not match the configured CRC leads to the unlicensed dialog. */
	@Test
	public void modifiedPackageLocksHome() throws Exception {
		final File apk = new File(app.getCacheDir(), "app.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry(HashUtils.decode("pynffrf.qrk")));
			out.write(new byte[] { 1, 2, 3 });
		}
		app.getApplicationInfo().sourceDir = apk.getPath();
		configure("<entry><key>EpfmWrwPnUIcKC4cAd55JK9gn</key><integer>7</integer></entry>");
		showAndEngineOff(homeHandsOver(), UnlicensedDialogFragment.class);
	}

	/** The market's install referrer is recorded as an analytics event. */
	@Test
	public void referrerIsRecorded() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
		shadowOf(Looper.getMainLooper()).idle();
		boolean recorded = false;
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsSession")) {
			recorded |= item.msg.contains("event Android Market Referrer {Referrer=utm_source=test}");
		}
		assertTrue(recorded);
	}
}
