/*
 * Runs each built-in condition two ways under Robolectric: its editor activity as a situation
 * editor would start it, and its run-time plug-in as the engine would query it. open() starts an
 * editor with an EDIT_CONDITION intent, adding the stored bundle and blurb only for an existing
 * condition, and finish() turns the editor's result into an intent or null. check() takes a
 * plug-in through createState, onRequery, onIntentReceived and getConditionResult, then stops it
 * listening. Calendar and contacts reads are answered by FakeProvider from its static ROWS map,
 * which setUp clears and re-registers for both authorities before every test.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.Spinner;

import com.soldevo.locale.conditions.BatteryConditionFactory;
import com.soldevo.locale.ui.activities.BatteryConditionActivity;
import com.soldevo.locale.ui.activities.CalendarConditionActivity;
import com.soldevo.locale.ui.activities.ContactConditionActivity;
import com.soldevo.locale.ui.activities.OrientationConditionActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The built-in conditions: each editor as the situation editor starts it (EDIT_CONDITION, stored bundle), and each
 * run-time check as the engine asks it (createState, onRequery, onIntentReceived, getConditionResult).
 */
@RunWith(RobolectricTestRunner.class)
public final class ConditionsTest {

	@After
	public void settle() throws Exception {
		Background.settle();
	}
	/**
	 * Extra keys under which an editor both receives a stored condition and returns its edited
	 * one; C prefixes every condition-specific bundle key, so C + "battery.extra.INT_LEVEL" is the
	 * level key.
	 */
	private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.soldevo.locale.intent.extra.BLURB";
	private static final String C = "com.soldevo.locale.condition.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Package name of the application under test, handed to each plug-in's getInstance.
	 */
	private final String pkg = app.getPackageName();

	/** Answers calendar and contacts queries from rows keyed by the URI's first path segment. */
	public static final class FakeProvider extends ContentProvider {
		/**
		 * Static so the two provider instances registered in setUp and the test bodies share one
		 * set of tables; keyed by the first path segment, so a query on .../instances/... reads
		 * ROWS.get("instances").
		 */
		static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, so any column a row lacks comes back as
			// null rather than being missing.
			final MatrixCursor cursor = new MatrixCursor(projection);
			// A segment with no rows put yields an empty cursor, which is how the first calendar
			// check sees no events at all.
			final List<Map<String, Object>> rows = ROWS.get(uri.getPathSegments().get(0));
			for (final Map<String, Object> row : null == rows ? Collections.<Map<String, Object>>emptyList() : rows) {
				// Only all-day filtering is honoured; every other part of the selection is
				// ignored. A row is dropped when whether the selection contains "allDay != 0"
				// differs from whether the row's allDay is 1: a row with allDay 0 is dropped from
				// a query asking for allDay != 0 and kept by any query that doesn't mention it.
				if (null != selection && row.containsKey("allDay") && selection.contains("allDay != 0") != Integer.valueOf(1).equals(row.get("allDay")))
					continue;
				// Values follow the projection order, so the cursor's column indexes match the
				// caller's request.
				final Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		/**
		 * The provider only answers reads here: the write methods change nothing and report no
		 * rows.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The configuration cache wait comes before anything else; waitFor gives it up to about five
	 * seconds.
	 */
	@Before
	public void setUp() throws InterruptedException {
		// The configuration loads on a background thread that posts to the main looper.
		waitFor(() -> null != LocaleApplication.getCache(app).peek());
		// ROWS is static, so without clearing, rows a previous test put would answer this test's
		// queries.
		FakeProvider.ROWS.clear();
		// One FakeProvider per authority; both read the same ROWS, so the calendar and contacts
		// data stay apart only because their path segments differ.
		for (final String authority : new String[] { "com.android.calendar", "com.android.contacts" }) {
			final ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			Robolectric.buildContentProvider(FakeProvider.class).create(info);
		}
	}

	/**
	 * Pairs alternate key and value, e.g. row("_id", 1L, "name", null) gives {_id=1, name=null};
	 * an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
	 * ClassCastException.
	 */
	private static Map<String, Object> row(final Object... keyValues) {
		final Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			row.put((String) keyValues[i], keyValues[i + 1]);
		return row;
	}

	/**
	 * Runs every task already queued on the main looper, so results posted there arrive before the
	 * caller goes on.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets loaders that run on background threads deliver to the main looper. */
	private static void waitFor(final java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
		// between checks so posted results arrive; on timeout it returns quietly and leaves the
		// next assertion to fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/**
	 * A null stored bundle opens the editor as for a new condition, with no bundle or blurb extra;
	 * the breadcrumb extra is always present. setup() takes the activity through create, start and
	 * resume, and the idle afterwards delivers work those steps posted.
	 */
	private <T extends Activity> T open(final Class<T> type, final Bundle stored, final String blurb) {
		final Intent intent = new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION").setClassName(app, type.getName())
				.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", "Edit situation");
		if (null != stored)
			intent.putExtra(BUNDLE, stored).putExtra(BLURB, blurb);
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Finishes the editor as the back key does and returns its result intent (null if cancelled). */
	private static Intent finish(final Activity activity) {
		// An activity's result code stays RESULT_CANCELED unless the editor sets another, so an
		// editor that stores nothing yields null here.
		activity.finish();
		return Activity.RESULT_OK == shadowOf(activity).getResultCode() ? shadowOf(activity).getResultIntent() : null;
	}

	/**
	 * The state is created before onRequery gets it in a one-element list; update may be null, as
	 * in the time, calendar and battery checks. The finally block stops listening even when
	 * onIntentReceived or getConditionResult throws, so no registration outlives the check.
	 */
	private static int check(final ConditionPlugin plugin, final Bundle bundle, final Intent update) {
		final ConditionState state = plugin.createState(bundle);
		plugin.onRequery(RuntimeEnvironment.getApplication(), Arrays.asList(state));
		try {
			plugin.onIntentReceived(RuntimeEnvironment.getApplication(), update);
			return state.getConditionResult(RuntimeEnvironment.getApplication());
		} finally {
			plugin.stopListening(RuntimeEnvironment.getApplication());
		}
	}

	// Time editor, its dialogs, and the run-time window check.

	@Test
	public void timeEditorDefaultsPickedTimeAndStoredBundle() {
		// The start is set through the dialog fragment's callback: hour 0, minute 30 gives 30 ×
		// 60000 = 1,800,000 ms since midnight. Only the start and days are compared directly; the
		// blurb is compared with describe of a bundle holding all seven days, that start and an
		// end of 3,600,000 ms.
		final TimeConditionActivity activity = open(TimeConditionActivity.class, null, null);
		activity.findViewById(R.id.edit_condition_time_start).performClick();
		idle();
		((TimePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TimeDialogType.DIALOG_START.name()))
				.onTimeSet(null, 0, 30);
		final Intent result = finish(activity);
		final boolean[] all = new boolean[7];
		Arrays.fill(all, true);
		final Bundle expected = TimeCondition.createArguments(all, 30 * 60000, 3600000);
		assertEquals(30 * 60000, result.getBundleExtra(BUNDLE).getInt(C + "time.extra.INT_START_MILLIS_SINCE_MIDNIGHT"));
		assertArrayEquals(all, result.getBundleExtra(BUNDLE).getBooleanArray(C + "time.extra.BOOLEAN_ARRAY_DAYS"));
		assertEquals(TimeCondition.describe(app, expected), result.getStringExtra(BLURB));

		// Days run from index 0 to 6 with both ends false; reopening with 9:00 to 17:00
		// (32,400,000 to 61,200,000 ms) and finishing untouched must return the same array.
		final boolean[] weekdays = { false, true, true, true, true, true, false };
		final Bundle stored = TimeCondition.createArguments(weekdays, 9 * 3600000, 17 * 3600000);
		assertArrayEquals(weekdays, finish(open(TimeConditionActivity.class, stored, "x")).getBundleExtra(BUNDLE)
				.getBooleanArray(C + "time.extra.BOOLEAN_ARRAY_DAYS"));
	}

	@Test
	public void timeEditorRefusesNoDay() {
		// Clears all seven days through the multi-choice callback, then calls the two-argument
		// onClick with 0; the editor must then give no result and leave the code at
		// RESULT_CANCELED.
		final TimeConditionActivity activity = open(TimeConditionActivity.class, null, null);
		activity.findViewById(R.id.edit_condition_time_repeats).performClick();
		idle();
		final DaysOfWeekDialogFragment dialog = (DaysOfWeekDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(TimeDialogType.DIALOG_REPEATS.name());
		for (int i = 0; i < 7; i++)
			dialog.onClick(null, i, false);
		dialog.onClick(null, 0);
		assertNull(finish(activity));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void timeConditionHoldsInsideItsHours() {
		final Time now = new Time();
		now.setToNow();
		// Current local time as milliseconds since midnight, seconds dropped, e.g. 14:05 gives
		// 50,700,000.
		final int millis = (now.hour * 60 + now.minute) * 60000;
		final boolean[] all = new boolean[7];
		Arrays.fill(all, true);
		final TimeCondition time = TimeCondition.getInstance(pkg);
		final int day = 86400000;
		// The first window runs from an hour before now to an hour after, wrapped into one day:
		// adding a day before % keeps the start non-negative, so at 00:30 it is 84,600,000 (23:30)
		// to 5,400,000 (01:30), a window across midnight. The second window, two to three hours
		// ahead, excludes now; the test expects 16 for the first and 17 for the second.
		assertEquals(16, check(time, TimeCondition.createArguments(all, (millis - 3600000 + day) % day, (millis + 3600000) % day), null));
		assertEquals(17, check(time, TimeCondition.createArguments(all, (millis + 7200000) % day, (millis + 10800000) % day), null));
	}

	@Test
	public void timeConditionRunningToMidnightHoldsLateSaturday() {
		// Index 6 is the only day set; the window starts at 22:00 and its end of 0 is midnight.
		final boolean[] saturday = new boolean[7];
		saturday[6] = true;
		final Bundle bundle = TimeCondition.createArguments(saturday, 22 * 3600000, 0);
		final Calendar clock = Calendar.getInstance();
		clock.clear();
		// After clear(), 1970-01-03 21:00 local time is a Saturday, an hour before the window; two
		// hours later, 23:00, lies inside it, and the test expects 17 then 16.
		clock.set(1970, Calendar.JANUARY, 3, 21, 0);
		SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
		assertEquals(17, check(TimeCondition.getInstance(pkg), bundle, null));
		SystemClock.setCurrentTimeMillis(clock.getTimeInMillis() + 2 * 3600000);
		assertEquals(16, check(TimeCondition.getInstance(pkg), bundle, null));
	}

	// Calendar editor and the run-time event check.

	@Test
	public void calendarEditorReturnsStoredQuery() {
		// A single calendar row gives the editor one calendar to list; reopening the stored title
		// query and finishing untouched must return that query and a matching blurb.
		FakeProvider.ROWS.put("calendars", new ArrayList<>(Arrays.asList(row("_id", 1L, "name", "Work", "account_name", "me@example.com"))));
		final Bundle stored = CalendarConditionController.createBundle(true);
		stored.putString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY", "standup");
		stored.putString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", "contains");
		final Intent result = finish(open(CalendarConditionActivity.class, stored, "x"));
		final Bundle bundle = result.getBundleExtra(BUNDLE);
		assertEquals("standup", bundle.getString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY"));
		assertEquals("contains", bundle.getString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE"));
		assertEquals(CalendarConditionController.getBlurb(app, bundle), result.getStringExtra(BLURB));
	}

	@Test
	public void calendarEditorKeepsStoredCalendarWithOneNameMissing() throws InterruptedException {
		// Three calendars: one with both names, one without a calendar name and one without an
		// account name. Each pass stores a query with one of the two names null and checks that
		// the editor returns that pair unchanged, null included, once its spinner holds four
		// entries.
		FakeProvider.ROWS.put("calendars", new ArrayList<>(Arrays.asList(row("_id", 1L, "name", "Work", "account_name", "other@example.com"),
				row("_id", 2L, "name", null, "account_name", "me@example.com"), row("_id", 3L, "name", "Holidays", "account_name", null))));
		for (final String[] names : new String[][] { { null, "Holidays" }, { "me@example.com", null } }) {
			final Bundle stored = CalendarConditionController.createBundle(true);
			stored.putString(C + "calendar.extra.STRING_ACCOUNT_NAME_QUERY", names[0]);
			stored.putString(C + "calendar.extra.STRING_CALENDAR_NAME_QUERY", names[1]);
			final CalendarConditionActivity activity = open(CalendarConditionActivity.class, stored, "x");
			final Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
			waitFor(() -> 4 == spinner.getCount());
			final Bundle bundle = finish(activity).getBundleExtra(BUNDLE);
			assertEquals(names[0], bundle.getString(C + "calendar.extra.STRING_ACCOUNT_NAME_QUERY"));
			assertEquals(names[1], bundle.getString(C + "calendar.extra.STRING_CALENDAR_NAME_QUERY"));
		}
	}

	@Test
	public void calendarConditionHoldsDuringMatchingEvent() {
		// With no "instances" rows the condition gives 17.
		final Bundle bundle = CalendarConditionController.createBundle(false);
		bundle.putString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY", "standup");
		bundle.putString(C + "calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", "contains");
		final CalendarConditionController calendar = CalendarConditionController.getInstance(pkg);
		assertEquals(17, check(calendar, bundle, null));
		final Time time = new Time();
		time.setToNow();
		final long now = time.toMillis(false);
		// Events of the same start are all kept: only one of them matches.
		final List<Map<String, Object>> events = new ArrayList<>();
		// Eight events began ten minutes ago (600,000 ms) and end in thirty (1,800,000 ms); allDay
		// 0 keeps them in FakeProvider for any selection not asking for all-day events. "Daily
		// Standup" is the only title containing the query, and only when case is ignored; the test
		// expects 16 once these rows are present.
		for (final String title : new String[] { "Coffee", "Daily Standup", "Review", "Budget", "Lunch", "Sync", "Plan", "Demo" })
			events.add(row("begin", now - 600000, "end", now + 1800000, "availability", 0, "ownerAccount", "me@example.com",
					"calendar_displayName", "Work", "title", title, "allDay", 0));
		FakeProvider.ROWS.put("instances", events);
		assertEquals(16, check(calendar, bundle, null));
	}

	// Contact editor and the run-time caller check.

	@Test
	public void contactEditorShowsContactsAndReturnsStoredOne() throws InterruptedException {
		// The stored lookup key matches the only contact, so checked position 0 shows the stored
		// contact preselected, and the returned blurb and key are the stored ones. An editor
		// opened with nothing stored and closed untouched gives no result.
		FakeProvider.ROWS.put("contacts", new ArrayList<>(Arrays.asList(
				row("_id", 7L, "lookup", "key7", "display_name", "Ann", "has_phone_number", 1))));
		final Bundle stored = new Bundle();
		stored.putString(C + "contact.extra.STRING_LOOKUP_KEY", "key7");
		final ContactConditionActivity activity = open(ContactConditionActivity.class, stored, "Ann");
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> 0 < list.getCount());
		assertEquals(0, list.getCheckedItemPosition());
		final Intent result = finish(activity);
		assertEquals("Ann", result.getStringExtra(BLURB));
		assertEquals("key7", result.getBundleExtra(BUNDLE).getString(C + "contact.extra.STRING_LOOKUP_KEY"));
		assertNull(finish(open(ContactConditionActivity.class, null, null)));
	}

	@Test
	public void contactConditionHoldsWhileContactCalls() {
		// FakeProvider ignores the lookup-key selection, so every contact or data query here
		// returns these single rows. The first ringing number is the stored "555-0100" without its
		// dash and gives 16; "5550199" differs and gives 17.
		FakeProvider.ROWS.put("contacts", new ArrayList<>(Arrays.asList(row("_id", 7L, "has_phone_number", 1))));
		FakeProvider.ROWS.put("data", new ArrayList<>(Arrays.asList(row("data1", "555-0100"))));
		final Bundle bundle = new Bundle();
		bundle.putString(C + "contact.extra.STRING_LOOKUP_KEY", "key7");
		final Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(16, check(ContactCondition.getInstance(pkg), bundle, new Intent(ringing).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100")));
		assertEquals(17, check(ContactCondition.getInstance(pkg), bundle, new Intent(ringing).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199")));
	}

	// Orientation editor and the run-time sensor check.

	@Test
	public void orientationEditorReturnsCheckedState() {
		// A new orientation editor closed untouched gives no result; stored type 2 shows as list
		// position 1 and comes back as type 2 with the face-down blurb.
		assertNull(finish(open(OrientationConditionActivity.class, null, null)));
		final Activity activity = open(OrientationConditionActivity.class, OrientationConditionPlugin.createBundle(2), "x");
		assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCheckedItemPosition());
		final Intent result = finish(activity);
		assertEquals(2, result.getBundleExtra(BUNDLE).getInt(C + "orientation.extra.INT_TYPE"));
		assertEquals(app.getString(R.string.orientation_face_down), result.getStringExtra(BLURB));
	}

	@Test
	public void orientationConditionFollowsSensor() {
		// An accelerometer is added to the shadow SensorManager before onRequery runs.
		final SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final OrientationConditionPlugin plugin = OrientationConditionPlugin.getInstance(pkg);
		final ConditionState up = plugin.createState(OrientationConditionPlugin.createBundle(1));
		plugin.onRequery(app, Arrays.asList(up));
		// With z at +GRAVITY_EARTH, sent five times, the type-1 state is expected to give 16; the
		// result is read only after onIntentReceived(app, null).
		final float[] values = { 0f, 0f, SensorManager.GRAVITY_EARTH };
		final SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, values).build();
		for (int i = 0; i < 5; i++)
			shadowOf(sensors).sendSensorEventToListeners(event);
		plugin.onIntentReceived(app, null);
		assertEquals(16, up.getConditionResult(app));
		// The event's array is changed in place, so the same event object is resent with z at
		// -GRAVITY_EARTH, and the result must turn to 17.
		event.values[2] = -SensorManager.GRAVITY_EARTH;
		for (int i = 0; i < 5; i++)
			shadowOf(sensors).sendSensorEventToListeners(event);
		plugin.onIntentReceived(app, null);
		assertEquals(17, up.getConditionResult(app));
		plugin.stopListening(app);
	}

	@Test
	public void orientationConditionRetriesSensorAfterFailedRegistration() {
		final SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final OrientationConditionPlugin plugin = OrientationConditionPlugin.getInstance(pkg);
		final ConditionState up = plugin.createState(OrientationConditionPlugin.createBundle(1));
		// Registration fails only while onRequery runs; the onIntentReceived call after it must
		// register again, since the events sent afterwards are expected to reach the plug-in and
		// give 16.
		shadowOf(sensors).setForceListenersToFail(true);
		plugin.onRequery(app, Arrays.asList(up));
		shadowOf(sensors).setForceListenersToFail(false);
		plugin.onIntentReceived(app, null);
		final SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, SensorManager.GRAVITY_EARTH }).build();
		for (int i = 0; i < 5; i++)
			shadowOf(sensors).sendSensorEventToListeners(event);
		plugin.onIntentReceived(app, null);
		assertEquals(16, up.getConditionResult(app));
		plugin.stopListening(app);
	}

	// Battery editor and the run-time level and plug check.

	@Test
	public void batteryEditorReturnsStoredLevel() {
		// Type 1 with level 70 must come back unchanged, with the blurb built from
		// battery_above_percent and 70; a new editor closed untouched gives no result.
		final Bundle stored = new Bundle();
		stored.putInt(C + "battery.extra.INT_TYPE", 1);
		stored.putInt(C + "battery.extra.INT_LEVEL", 70);
		final Intent result = finish(open(BatteryConditionActivity.class, stored, "x"));
		assertEquals(1, result.getBundleExtra(BUNDLE).getInt(C + "battery.extra.INT_TYPE"));
		assertEquals(70, result.getBundleExtra(BUNDLE).getInt(C + "battery.extra.INT_LEVEL"));
		assertEquals(app.getString(R.string.battery_above_percent, 70), result.getStringExtra(BLURB));
		assertNull(finish(open(BatteryConditionActivity.class, null, null)));
	}

	@Test
	public void batteryConditionFollowsBroadcast() {
		final BatteryConditionFactory battery = BatteryConditionFactory.getInstance(pkg, BatteryConditionActivity.class.getName());
		// below uses type 0 with level 30; plugged uses type 3 with no level.
		final Bundle below = new Bundle();
		below.putInt(C + "battery.extra.INT_TYPE", 0);
		below.putInt(C + "battery.extra.INT_LEVEL", 30);
		final Bundle plugged = new Bundle();
		plugged.putInt(C + "battery.extra.INT_TYPE", 3);
		// Sticky broadcasts remain available to later registrations, so each check, which passes
		// no update intent, sees the last battery state sent here. At 20 of 100 unplugged the test
		// expects 16 for below and 17 for plugged; at 40 on AC the two swap.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		assertEquals(16, check(battery, below, null));
		assertEquals(17, check(battery, plugged, null));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(17, check(battery, below, null));
		assertEquals(16, check(battery, plugged, null));
	}
}
