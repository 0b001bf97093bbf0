/*
 * Drives the situation service end to end under Robolectric. Situations are stored through the
 * content provider, the broadcasts its receivers handle are sent, and the service start those
 * receivers request is run through one shared ServiceController. Each stored situation pairs an
 * optional time condition with a ringer setting. The tests then idle the main looper until the
 * metadata's is_active flag, the foreground notification's title and the AudioManager ringer mode
 * all match. Other tests build Situation objects directly from fake ConditionState instances, or
 * cover the boot and reinstall receivers, the enable toggle and the notification tap.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Button;

import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.service.receivers.external.BootReceiver;
import com.soldevo.locale.service.receivers.external.ReinstallReceiverCompat;
import com.soldevo.locale.service.receivers.internal.ToggleReceiver;
import com.soldevo.locale.ui.activities.DialogActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;
import com.soldevo.locale.ui.activities.VolumeSettingActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The situation engine, started from its manifest receivers: evaluation, settings by priority over the defaults,
 * the notification, alarms, boot and reinstall, the disabled engine, the notification's tap and the dialog host.
 */
@RunWith(RobolectricTestRunner.class)
public final class EngineTest {
	/**
	 * Name of the shared preferences file that the tests read ENABLED and NOTIFICATION_SEEN from.
	 */
	private static final String MAIN = "com.soldevo.locale.preferences.main";
	private static final String ENABLED = "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1";
	private static final String NOTIFICATION_SEEN = "taXR0TVF8UFhLtqPlf6NfrkOif6sLL";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
	/**
	 * Created on the first run() and reused afterwards, so every later start reaches the same
	 * service instance whose notification the tests inspect.
	 */
	private ServiceController<SituationService> controller;
	/**
	 * Incremented before each startCommand so every start gets a fresh id, which
	 * disabledEngineDoesNothing compares against the stop result id.
	 */
	private int startId = 0;

	@Before
	public void setUp() throws Exception {
		// The app is some minutes past boot, its plug-ins and configuration are loaded, and the user has agreed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Type 0 is the type component() stores time conditions under and type 1 the type it
		// stores ringer settings under, so both plug-in lists are loaded before any test runs.
		LocaleApplication.getManager(app).getPlugins(0);
		LocaleApplication.getManager(app).getPlugins(1);
		LocaleApplication.getCache(app).getConfiguration();
		SituationService.enableComponents(app);
		// Starts every test from the normal ringer mode, which the default-situation and
		// disabled-engine tests later expect to see again.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	@After
	public void tearDown() throws Exception {
		// Background.settle() runs before the service is destroyed, so the destroy happens only
		// after it returns.
		Background.settle();
		if (null != controller) {
			controller.destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the engine's threads have brought about what is awaited. */
	private static void await(final Callable<Boolean> done) throws Exception {
		// At most 500 rounds of a looper idle plus a 10 ms sleep, so the condition gets roughly
		// five seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			if (done.call()) {
				return;
			}
			idle();
			Thread.sleep(10);
		}
		fail();
	}

	/** The time condition holding for an hour from now, every day. */
	private static Bundle nowForAnHour() {
		final Time t = new Time();
		t.setToNow();
		// Milliseconds since midnight. At 14:30:00 this is 52200000, giving the window 52140000 to
		// 55800000.
		final int now = t.hour * 3600000 + t.minute * 60000 + t.second * 1000;
		final boolean[] days = new boolean[7];
		Arrays.fill(days, true);
		// The start is a minute early and clamped at zero just after midnight. The end wraps with
		// the modulo, so at 23:30 (84600000) it becomes 1800000, which is past midnight.
		return TimeCondition.createArguments(days, Math.max(0, now - 60000), (now + 3600000) % 86400000);
	}

	private static Bundle ringer(final boolean vibrate) {
		// The flag picks one of two volume bundles. The tests expect vibrate mode for true and the
		// normal mode otherwise.
		return VolumeSetting.createBundle(vibrate ? 0 : 3, 7, vibrate, vibrate ? 0 : 3, 7, vibrate);
	}

	/** A situation as the editor saves it: the row, its metadata and its components; returns its id. */
	private long situation(final String name, final long priority, final Bundle time, final Bundle ringer) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("priority", priority);
		values.put("enabled", true);
		// The situation row comes first because its generated id links the metadata row and the
		// component rows inserted below.
		final long id = ContentUris.parseId(app.getContentResolver().insert(SituationUris.CONTENT_URI, values));
		values.clear();
		values.put("situation_id", id);
		// Starts inactive, so an is_active of 1 read later can only come from the engine's
		// evaluation.
		values.put("is_active", false);
		app.getContentResolver().insert(SituationMetadataUris.CONTENT_URI, values);
		if (null != time) {
			component(id, 0, TimeConditionActivity.class.getName(), time);
		}
		component(id, 1, VolumeSettingActivity.class.getName(), ringer);
		return id;
	}

	private void component(final long id, final int type, final String activity, final Bundle bundle) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("situation_id", id);
		values.put("type", type);
		values.put("package", app.getPackageName());
		values.put("activity_class", activity);
		values.put("blurb", "");
		values.put("serialized_bundle", LocaleHelper.serializeBundle(bundle));
		app.getContentResolver().insert(ComponentColumns.componentsUri, values);
	}

	private boolean isActive(final long id) {
		try (Cursor c = app.getContentResolver().query(SituationMetadataUris.CONTENT_URI, new String[] { "is_active" }, "situation_id = ?",
				new String[] { Long.toString(id) }, null)) {
			// A situation with no metadata row counts as inactive instead of throwing.
			return c.moveToFirst() && 1 == c.getInt(0);
		}
	}

	/** Takes the service start that a receiver asked for, as the system would; null if none. */
	private Intent nextStart() {
		// Drains the queue of started services. Starts for other services are consumed and
		// discarded on the way to the first SituationService start.
		for (Intent i; null != (i = shadowOf(app).getNextStartedService());) {
			if (SituationService.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Sends a broadcast and runs the service start it leads to. */
	private SituationService run(final Intent broadcast) {
		app.sendBroadcast(broadcast);
		idle();
		final Intent start = nextStart();
		// Fails the test when the broadcast led to no SituationService start.
		assertNotNull(start);
		if (null == controller) {
			controller = Robolectric.buildService(SituationService.class, start).create();
		}
		// withIntent replaces the intent the service sees for this start, so a reused controller
		// still delivers the new action.
		controller.withIntent(start).startCommand(0, ++startId);
		return controller.get();
	}

	private static Intent update() {
		return new Intent("com.soldevo.locale.intent.action.UPDATE_SITUATIONS").setPackage("com.soldevo.locale")
				.putExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", true);
	}

	private ShadowAlarmManager.ScheduledAlarm requeryAlarm() {
		for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
			// Identifies the requery alarm by the action saved in its PendingIntent, whatever
			// order the alarms were scheduled in.
			if ("com.soldevo.locale.intent.action.ALARM_UPDATE_SITUATIONS".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private static String title(final SituationService service) {
		final Notification n = shadowOf(service).getLastForegroundNotification();
		// Null when the service never went to the foreground, which disabledEngineDoesNothing
		// relies on.
		return null == n ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void updateActivatesSituationThenAlarmFallsBackToDefaults() throws Exception {
		// Integer.MAX_VALUE places the defaults last in priority, so they show after Work in the
		// title "Work, Defaults".
		situation("Defaults", Integer.MAX_VALUE, null, ringer(false));
		final long work = situation("Work", 0, nowForAnHour(), ringer(true));

		final SituationService service = run(update());
		// A one-element array lets the lambda hand the found alarm back out of await.
		final ShadowAlarmManager.ScheduledAlarm[] requery = new ShadowAlarmManager.ScheduledAlarm[1];
		await(() -> isActive(work) && "Work, Defaults".equals(title(service)) && null != (requery[0] = requeryAlarm()));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// Two hours later the exact alarm re-evaluates: Work no longer holds, the defaults' ringer applies.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		// Firing the PendingIntent broadcasts the alarm action, and its receiver requests the
		// service start taken by nextStart.
		requery[0].operation.send();
		idle();
		controller.withIntent(nextStart()).startCommand(0, ++startId);
		await(() -> !isActive(work) && AudioManager.RINGER_MODE_NORMAL == audio.getRingerMode());
		await(() -> "Defaults".equals(title(service)));
	}

	@Test
	public void higherPriorityWinsSharedSetting() throws Exception {
		final long low = situation("Low", 5, nowForAnHour(), ringer(false));
		final long high = situation("High", 1, nowForAnHour(), ringer(true));
		// Starts from silent so neither situation's ringer setting can already be in effect.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		final SituationService service = run(update());
		await(() -> "High, Low".equals(title(service)) && AudioManager.RINGER_MODE_VIBRATE == audio.getRingerMode());
		assertTrue(isActive(low) && isActive(high));
	}

	@Test
	public void situationWithUnknownConditionIsSkipped() throws Exception {
		final long known = situation("Known", 1, nowForAnHour(), ringer(true));
		final long unknown = situation("Unknown", 0, null, ringer(false));
		// A type 0 component naming a class absent from the app, alongside the ringer setting from
		// situation().
		component(unknown, 0, "com.example.Missing", new Bundle());

		final SituationService service = run(update());
		// Unknown has the better priority, 0, but it must not appear in the title or change the
		// ringer.
		await(() -> isActive(known) && "Known".equals(title(service)) && AudioManager.RINGER_MODE_VIBRATE == audio.getRingerMode());
		assertFalse(isActive(unknown));
	}

	@Test
	public void situationWithRejectedConditionIsSkipped() throws Exception {
		final long known = situation("Known", 1, nowForAnHour(), ringer(true));
		// A stored time condition whose bundle the condition rejects.
		final long rejected = situation("Rejected", 0, new Bundle(), ringer(false));

		final SituationService service = run(update());
		await(() -> isActive(known) && "Known".equals(title(service)) && AudioManager.RINGER_MODE_VIBRATE == audio.getRingerMode());
		assertFalse(isActive(rejected));
	}

	@Test
	public void bootWithNetworkStartsTheEngineAtOnce() throws Exception {
		// Mounted external storage is set before the boot broadcast is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final long work = situation("Work", 0, nowForAnHour(), ringer(true));

		final SituationService service = run(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		await(() -> isActive(work) && "Work".equals(title(service)) && AudioManager.RINGER_MODE_VIBRATE == audio.getRingerMode());
	}

	@Test
	public void unknownResultKeepsOnlyAnAlreadySatisfiedSituation() {
		// The result 18 alone leaves the situation unsatisfied. After 16 has satisfied it, a later
		// 18 keeps it satisfied.
		final int[] result = { 18 };
		final ConditionState state = new ConditionState() {
			public RequeryType getRequeryType() { return RequeryType.REQUERY_TYPE_ASYNCHRONOUS; }
			public long getRequeryDelay() { return 0; }
			public PluginComponent getPluginComponent() { return new PluginComponent("p", "p.Condition"); }
			public int getConditionResult(final android.content.Context context) { return result[0]; }
		};
		final Situation situation = new Situation(app, 1, 1, "S", true, false, Arrays.asList(state));
		situation.updateRequeryState(app);
		assertFalse(situation.isSatisfied());
		result[0] = 16;
		situation.updateRequeryState(app);
		result[0] = 18;
		situation.updateRequeryState(app);
		assertTrue(situation.isSatisfied());
	}

	/** A satisfied condition of the given plug-in, asking for the given requery. */
	private static ConditionState satisfied(final String plugin, final RequeryType type, final long delay) {
		return new ConditionState() {
			public RequeryType getRequeryType() { return type; }
			public long getRequeryDelay() { return delay; }
			public PluginComponent getPluginComponent() { return new PluginComponent(plugin, plugin + ".Condition"); }
			public int getConditionResult(final android.content.Context context) { return 16; }
		};
	}

	@Test
	public void satisfiedSituationRequeriesAfterTheShortestDelayOfItsLists() {
		// Both orders of the plug-ins' lists: one exact at a minute, one ending as polling after an exact five minutes.
		for (final String[] plugins : new String[][] { { "a", "b" }, { "b", "a" } }) {
			final Situation situation = new Situation(app, 1, 1, "S", true, false, Arrays.asList(
					satisfied(plugins[0], RequeryType.REQUERY_TYPE_EXACT, 60000),
					satisfied(plugins[1], RequeryType.REQUERY_TYPE_EXACT, 300000),
					satisfied(plugins[1], RequeryType.REQUERY_TYPE_POLLING, 0)));
			situation.updateRequeryState(app);
			assertTrue(situation.isSatisfied());
			assertEquals(RequeryType.REQUERY_TYPE_EXACT, situation.getRequeryType());
			assertEquals(60000, situation.getRequeryMillis());
		}
	}

	@Test
	public void disabledEngineDoesNothing() throws Exception {
		final long work = situation("Work", 0, nowForAnHour(), ringer(true));
		// An explicit broadcast to the toggle receiver with the enabled extra set to false, which
		// it stores under ENABLED.
		app.sendBroadcast(new Intent().setClassName(app, ToggleReceiver.class.getName())
				.putExtra(ToggleReceiver.class.getName() + ".extra.BOOLEAN_IS_SERVICE_ENABLED", false));
		idle();
		assertFalse(app.getSharedPreferences(MAIN, 0).getBoolean(ENABLED, true));

		final SituationService service = run(update());
		// The service may stop either through stopSelf or through stopSelfResult with the id of
		// this very start.
		await(() -> shadowOf(service).isStoppedBySelf() || startId == shadowOf(service).getStopSelfResultId());
		// The missing notification and the untouched metadata and ringer show the disabled engine
		// evaluated nothing.
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(isActive(work));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	private boolean bootReceiverListed() {
		// Asks the package manager which receivers would get BOOT_COMPLETED, so component
		// disabling shows up here.
		for (final ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
			if (BootReceiver.class.getName().equals(info.activityInfo.name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bootAndReinstallRestartOnlyAnEnabledEngine() {
		final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
		// Explicit, since Robolectric's broadcast matching drops the receiver's data scheme; the system resolves it.
		final Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))
				.setClassName(app, ReinstallReceiverCompat.class.getName());
		assertTrue(bootReceiverListed());
		app.sendBroadcast(boot);
		idle();
		assertEquals(Intent.ACTION_BOOT_COMPLETED, nextStart().getAction());
		// A different package and one whose name only extends this package's name both start
		// nothing. Only an exact package match restarts the engine.
		app.sendBroadcast(new Intent(replaced).setData(Uri.parse("package:com.example.other")));
		idle();
		assertNull(nextStart());
		app.sendBroadcast(new Intent(replaced).setData(Uri.parse("package:" + app.getPackageName() + ".other")));
		idle();
		assertNull(nextStart());
		app.sendBroadcast(replaced);
		idle();
		assertEquals(Intent.ACTION_PACKAGE_REPLACED, nextStart().getAction());

		// The toggle disables the receivers, so the system no longer delivers BOOT_COMPLETED to the app.
		SituationService.disableComponents(app);
		assertFalse(bootReceiverListed());
	}

	@Test
	public void notificationTapOpensHomeAndExplainsOnce() throws Exception {
		final Intent tap = new Intent().setClassName(app, "com.soldevo.locale.service.receivers.internal.NotificationClickReceiver");
		app.sendBroadcast(tap);
		idle();
		final Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(LocaleHomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.hasCategory(Intent.CATEGORY_LAUNCHER));
		final Intent[] dialog = new Intent[1];
		// The dialog activity starts after the home activity, from a later step, so it is polled
		// for.
		await(() -> null != (dialog[0] = shadowOf(app).getNextStartedActivity()));
		assertEquals(NotificationDialogFragment.class.getName(), dialog[0].getStringExtra(DialogActivity.classExtraKey));

		// The dialog host shows it; OK stores that it was seen, so the next tap only opens the home screen.
		final DialogActivity host = Robolectric.buildActivity(DialogActivity.class, dialog[0]).setup().get();
		idle();
		final AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's OK is its neutral button.
		final Button ok = shown.getButton(AlertDialog.BUTTON_NEUTRAL);
		ok.performClick();
		idle();
		assertTrue(host.isFinishing());
		assertTrue(app.getSharedPreferences(MAIN, 0).getBoolean(NOTIFICATION_SEEN, false));
		app.sendBroadcast(tap);
		idle();
		// After the notification was seen, a tap still opens the home screen.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// Waits long enough for a second activity start to appear if one were coming, then checks
		// that no dialog was started.
		Thread.sleep(200);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
