/*
 * Tests each built-in setting from start to finish: the editor is opened as the situation editor
 * opens it, its result is read back, and the result bundle is fired and checked on the platform.
 * The platform side is read through Robolectric shadows for audio, Settings.System, Wi-Fi,
 * Bluetooth, wallpaper and started activities. The helpers share the application and the
 * controller of the last editor opened, which lets a test pause and resume that editor around a
 * picker. Further tests check that bundles which fail the checks are refused and that fired values
 * are fitted to the device.
 */
package com.soldevo.locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.soldevo.locale.Background.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.soldevo.locale.ui.activities.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The built-in settings: each editor as the situation editor starts it (EDIT_SETTING, stored bundle), and each fire()
 * read back from the platform.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class SettingsTest {

	/**
	 * After each test, Background.settle is called.
	 */
	@After
	public void settle() throws Exception {
		Background.settle();
	}
	/**
	 * Editors return the blurb and the bundle under these two extras. X is put in front of every
	 * key that bundle() writes.
	 */
	private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.soldevo.locale.intent.extra.BLURB";
	private static final String X = "com.soldevo.locale.setting.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

	/**
	 * Runs whatever is queued on the main looper, which the paused looper would otherwise hold
	 * back.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list on a page of {@code pager} that shows the activity {@code className}, and its position there. */
	private static Object[] findRow(final ViewPager pager, final String className) {
		// Scans each page of the pager for a list and returns the list and the position of the
		// first row whose activity has that class name. It returns null while no row matches,
		// which lets tests poll it as rows load. Pages without a list are skipped.
		for (int p = 0; p < pager.getChildCount(); p++) {
			final ListView list = (ListView) pager.getChildAt(p).findViewById(android.R.id.list);
			for (int i = 0; null != list && i < list.getCount(); i++) {
				if (className.equals(((ResolveInfoItem) list.getItemAtPosition(i)).resolveInfo.activityInfo.name)) {
					return new Object[] { list, i };
				}
			}
		}
		return null;
	}

	/** The last editor opened, to take it through the pause and resume around a picker. */
	private ActivityController<?> last;

	/**
	 * The intent is explicit to the editor class and carries a breadcrumb. A BUNDLE extra is added
	 * only when stored is not null, so opening with null is a fresh editor. setup() takes it
	 * through create, start and resume, and the controller stays in last.
	 */
	private <T extends Activity> T open(final Class<T> type, final Bundle stored) {
		final Intent intent = new Intent("com.soldevo.locale.intent.action.EDIT_SETTING").setClassName(app, type.getName())
				.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", "Edit situation");
		if (null != stored) {
			intent.putExtra(BUNDLE, stored);
		}
		last = Robolectric.buildActivity(type, intent).setup();
		idle();
		return type.cast(last.get());
	}

	/** Leaves the editor as the back key does; null when it set no result. */
	private static Intent leave(final Activity activity) {
		// An editor that already finished itself keeps its result, so finish is called only if
		// needed. Anything but RESULT_OK counts as no result.
		if (!activity.isFinishing()) {
			activity.finish();
		}
		return Activity.RESULT_OK == shadowOf(activity).getResultCode() ? shadowOf(activity).getResultIntent() : null;
	}

	/**
	 * Takes key/value pairs with X put in front of each key. Boolean and Integer values go in as
	 * such, and anything else is cast to String. An odd count of arguments throws, and so does a
	 * value of another type. For example, ("wifi.extra.BOOLEAN_STATE", true) gives a boolean under
	 * X + "wifi.extra.BOOLEAN_STATE".
	 */
	private static Bundle bundle(final Object... keyValues) {
		final Bundle result = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			final String key = X + keyValues[i];
			if (keyValues[i + 1] instanceof Boolean) {
				result.putBoolean(key, (Boolean) keyValues[i + 1]);
			} else if (keyValues[i + 1] instanceof Integer) {
				result.putInt(key, (Integer) keyValues[i + 1]);
			} else {
				result.putString(key, (String) keyValues[i + 1]);
			}
		}
		return result;
	}

	/**
	 * A list editor: opened empty it returns nothing; opened on {@code stored} it shows {@code shown}, and with row
	 * {@code row} picked returns {@code blurb} and the bundle, which this returns.
	 */
	private Bundle pick(final Class<? extends Activity> type, final Bundle stored, final String shown, final int row, final String blurb) {
		// Opening empty and leaving must give no result. The second editor must show the stored
		// value as its checked row before another row is checked.
		assertNull(leave(open(type, null)));
		final ListView list = (ListView) open(type, stored).findViewById(R.id.list);
		assertEquals(shown, list.getItemAtPosition(list.getCheckedItemPosition()).toString());
		list.setItemChecked(row, true);
		// Leaves last.get(), the editor opened on stored, not the empty one.
		final Intent result = leave(last.get());
		assertEquals(blurb, result.getStringExtra(BLURB));
		return result.getBundleExtra(BUNDLE);
	}

	/**
	 * Returns -1 when the system setting is absent, so a setting that was never written fails the
	 * asserts.
	 */
	private int system(final String name) {
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	private void addActivity(final String className, final String action, final String category) {
		final ComponentName component = new ComponentName("com.example.other", className);
		// another app's picker is exported, or the app does not list it
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).exported = true;
		final IntentFilter filter = new IntentFilter(action);
		// Without a category given, the filter uses CATEGORY_DEFAULT.
		filter.addCategory(null == category ? Intent.CATEGORY_DEFAULT : category);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void volume() {
		// With telephony on, the ringer and notification levels are set apart, which the next test
		// contrasts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		final int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

		// A fresh editor offers 80 % of the ringer maximum, rounded; with a maximum of 7 that is
		// round(5.6) = 6.
		final Intent fresh = leave(open(VolumeSettingActivity.class, null));
		assertEquals(Math.round(0.8f * max), fresh.getBundleExtra(BUNDLE).getInt(X + "volume.extra.INT_RINGER_VOLUME"));

		// Level 0 with the flag true shows as progress 0 with the box checked, and leaving gives
		// the blurb "0%, vibrate".
		final Bundle stored = VolumeSetting.createBundle(0, max, true, 0, max, true);
		final VolumeSettingActivity editor = open(VolumeSettingActivity.class, stored);
		assertEquals(0, ((SeekBar) editor.findViewById(R.id.progress1)).getProgress());
		assertTrue(((CheckedTextView) editor.findViewById(R.id.text1)).isChecked());
		final Intent result = leave(editor);
		assertEquals("0%, vibrate", result.getStringExtra(BLURB));

		// The ringer starts normal, so the switch to vibrate must come from fire().
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		VolumeSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Level 3 reaches both streams, and the ringer goes back to normal.
		// notifications_use_ring_volume reads 1 afterwards.
		VolumeSetting.getInstance(pkg).fire(app, VolumeSetting.createBundle(3, max, false, 3, max, false));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(1, system("notifications_use_ring_volume"));
	}

	@Test
	public void withoutTelephonyTheRingerFollowsTheNotificationVolume() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		final int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		// kept on a device whose ringer had twice this scale, with the ringer apart from the notifications
		VolumeSetting.getInstance(pkg).fire(app, VolumeSetting.createBundle(2, 2 * max, false, 3, max, false));
		// Without telephony the ring level stored as 2 is not used: the ring stream ends at 3, the
		// notification level.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void mediaVolume() {
		final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A fresh media editor starts at half the music maximum, rounded.
		assertEquals(Math.round(0.5f * max), ((SeekBar) open(VolumeMediaSettingActivity.class, null).findViewById(R.id.progress1)).getProgress());

		final VolumeMediaSettingActivity editor = open(VolumeMediaSettingActivity.class,
				bundle("volume_media.extra.INT_MEDIA_VOLUME", 2, "volume_media.extra.INT_MEDIA_VOLUME_MAX", max));
		assertEquals(2, ((SeekBar) editor.findViewById(R.id.progress1)).getProgress());
		final Intent result = leave(editor);
		// The blurb is the stored level as a percent of the maximum; with a maximum of 15 that is
		// 200 / 15 = 13.3, shown as "13%".
		assertEquals(Math.round(200f / max) + "%", result.getStringExtra(BLURB));

		VolumeMediaSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void ringtone() throws Exception {
		// Registers a single ringtone picker from another package.
		addActivity("com.example.other.Picker", RingtoneManager.ACTION_RINGTONE_PICKER, null);
		final RingtoneSettingActivity editor = open(RingtoneSettingActivity.class, null);
		// the only picker is started at once
		waitFor(() -> null != shadowOf(editor).peekNextStartedActivityForResult());
		final Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals("com.example.other.Picker", picker.getComponent().getClassName());

		// The picker returns OK with no URI in its result, which the editor keeps as silent: the
		// blurb is "Silent" and the bundle has no URI.
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent());
		idle();
		final Intent result = leave(editor);
		assertEquals("Silent", result.getStringExtra(BLURB));
		assertNull(result.getBundleExtra(BUNDLE).getString(X + "ringtone.extra.STRING_URI"));

		// A default tone is set first, so a null read afterwards shows that firing the silent
		// bundle cleared it.
		final Uri tone = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
		RingtoneSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void wifi() {
		final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		// Wi-Fi starts on. The stored true shows as "On", and row 1 picks "Wi-Fi off", which
		// firing must apply.
		wifi.setWifiEnabled(true);
		WifiSetting.getInstance(pkg).fire(app, pick(WifiSettingActivity.class, bundle("wifi.extra.BOOLEAN_STATE", true), "On", 1, "Wi-Fi off"));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void bluetooth() {
		// The opposite of the Wi-Fi case: the adapter starts off, and row 0 picks "Bluetooth on".
		BluetoothAdapter.getDefaultAdapter().disable();
		BluetoothSetting.getInstance(pkg).fire(app, pick(BluetoothSettingActivity.class, bundle("bluetooth.extra.BOOLEAN_STATE", false), "Off", 0, "Bluetooth on"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void brightness() {
		// A fresh brightness editor returns 80.
		assertEquals(80, leave(open(DisplayBrightnessSettingActivity.class, null)).getBundleExtra(BUNDLE).getInt(X + "display_brightness.extra.INT_BRIGHTNESS"));

		final DisplayBrightnessSettingActivity editor = open(DisplayBrightnessSettingActivity.class,
				bundle("display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", false, "display_brightness.extra.INT_BRIGHTNESS", 50));
		// Manual mode shows as spinner position 1, and a brightness of 50 shows as seek-bar
		// progress 5.
		assertEquals(1, ((Spinner) editor.findViewById(R.id.spinner)).getSelectedItemPosition());
		assertEquals(5, ((SeekBar) editor.findViewById(R.id.progress1)).getProgress());
		final Intent result = leave(editor);
		assertEquals("50%", result.getStringExtra(BLURB));

		// A fired 50 becomes 128 on the system's 0-255 brightness scale, and the mode is set to
		// manual.
		DisplayBrightnessSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		assertEquals(128, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));

		// The hack screen takes the level into its window, then finishes
		final Intent hack = shadowOf(app).getNextStartedActivity();
		assertEquals(DisplayBrightnessSettingHackActivity.class.getName(), hack.getComponent().getClassName());
		final Activity hackActivity = Robolectric.buildActivity(DisplayBrightnessSettingHackActivity.class, hack).setup().get();
		assertEquals(0.5f, hackActivity.getWindow().getAttributes().screenBrightness, 0.001f);
		idle();
		assertTrue(hackActivity.isFinishing());
	}

	@Test
	public void displaySleep() {
		// The stored 60000 shows as "1 minute". Row 4 is "5 minutes", which fires as 300000 ms.
		DisplaySleepSetting.getInstance(pkg).fire(app, pick(DisplaySleepSettingActivity.class, bundle("display_sleep.extra.INT_SLEEP_TIMEOUT", 60000), "1 minute", 4, "5 minutes"));
		assertEquals(300000, system(Settings.System.SCREEN_OFF_TIMEOUT));
	}

	/** Robolectric's wallpaper shadow keeps the bitmap set but returns no drawable: this one hands it back. */
	@Implements(WallpaperManager.class)
	public static final class ReadableWallpaperManager extends ShadowWallpaperManager {
		/**
		 * Wraps the system wallpaper bitmap as a drawable, and returns null when none is set.
		 */
		@Implementation
		protected android.graphics.drawable.Drawable getDrawable() {
			final Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
			return null == bitmap ? null : new android.graphics.drawable.BitmapDrawable(bitmap);
		}
	}

	@Test
	@Config(shadows = ReadableWallpaperManager.class)
	public void wallpaper() throws Exception {
		// A plain 8x8 bitmap is set first, so the editor has an old wallpaper to keep and later
		// restore.
		final WallpaperManager manager = WallpaperManager.getInstance(app);
		manager.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		addActivity("com.example.other.Wallpapers", Intent.ACTION_SET_WALLPAPER, null);
		final WallpaperSettingActivity editor = open(WallpaperSettingActivity.class, null);
		// the old wallpaper is kept first, then the only picker is started
		waitFor(() -> null != shadowOf(editor).peekNextStartedActivityForResult());
		// The picker is mimicked: the editor is paused, the wallpaper is set to an all-green
		// bitmap, OK is returned and the editor is resumed.
		final Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		final Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xff00ff00);
		last.pause();
		manager.setBitmap(picked);
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent());
		last.resume();
		// the new wallpaper is kept, then the old one is put back
		waitFor(editor::isFinishing);
		final Intent result = leave(editor);
		// The result carries the new wallpaper as bytes. The test then waits until the system
		// wallpaper is no longer green, meaning the old one has been restored.
		assertNotNull(result.getBundleExtra(BUNDLE).getByteArray(X + "wallpaper.extra.BYTE_ARRAY_WALLPAPER"));
		waitFor(() -> 0xff00ff00 != shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(4, 4));

		// Firing must announce CHANGING_WALLPAPER as its last broadcast and put the kept image
		// back.
		WallpaperSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		final java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.soldevo.locale.intent.action.CHANGING_WALLPAPER", sent.get(sent.size() - 1).getAction());
		// green, within what JPEG keeps
		final int pixel = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(4, 4);
		// Green is taken as a green channel above 0xf8 and red plus blue under 8; pure 0xff00ff00
		// gives 0xff and 0.
		assertTrue(Integer.toHexString(pixel), 0xf8 < (pixel >> 8 & 0xff) && 8 > (pixel >> 16 & 0xff) + (pixel & 0xff));
	}

	@Test
	@Config(shadows = ReadableWallpaperManager.class)
	public void cancellingTheOnlyWallpaperPickerEndsTheEditor() throws Exception {
		// Same setup as the wallpaper test, but the picker is cancelled with no intent.
		WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		addActivity("com.example.other.Wallpapers", Intent.ACTION_SET_WALLPAPER, null);
		final WallpaperSettingActivity editor = open(WallpaperSettingActivity.class, null);
		waitFor(() -> null != shadowOf(editor).peekNextStartedActivityForResult());
		final Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		last.pause();
		shadowOf(editor).receiveResult(picker, Activity.RESULT_CANCELED, null);
		last.resume();
		// the list reloads with the same single picker: the editor ends without starting it again
		waitFor(editor::isFinishing);
		// No second picker is started, and leaving gives no result.
		assertNull(shadowOf(editor).peekNextStartedActivityForResult());
		assertNull(leave(editor));
	}

	@Test
	public void shortcut() throws Exception {
		// One launcher app and one CREATE_SHORTCUT picker, both from com.example.other. They fill
		// the pager's lists later, so the test polls until both rows exist.
		addActivity("com.example.other.Main", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		addActivity("com.example.other.Dial", Intent.ACTION_CREATE_SHORTCUT, null);
		final ShortcutSettingActivity editor = open(ShortcutSettingActivity.class, null);
		final ViewPager root = (ViewPager) editor.findViewById(R.id.pager);
		waitFor(() -> null != findRow(root, "com.example.other.Main") && null != findRow(root, "com.example.other.Dial"));
		final Object[] appRow = findRow(root, "com.example.other.Main");
		// Clicking the app row sets a result with type "app" at once. It is kept in chosen before
		// the second click changes the result.
		shadowOf((ListView) appRow[0]).performItemClick((Integer) appRow[1]);
		final Intent chosen = shadowOf(editor).getResultIntent();
		assertEquals("app", chosen.getBundleExtra(BUNDLE).getString(X + "shortcut.extra.STRING_TYPE"));

		// a shortcut made by a CREATE_SHORTCUT picker ends the editor
		final Object[] dial = findRow(root, "com.example.other.Dial");
		// Clicking the picker row starts it for a result. Its reply names the shortcut "Call Bob"
		// and wraps a call intent.
		shadowOf((ListView) dial[0]).performItemClick((Integer) dial[1]);
		final Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
		final Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob").putExtra(Intent.EXTRA_SHORTCUT_INTENT, call));
		final Intent result = leave(editor);
		assertEquals("Call Bob", result.getStringExtra(BLURB));

		// Firing the app bundle starts the app's main activity with FLAG_ACTIVITY_NEW_TASK, which
		// a start from the application context needs. The shortcut bundle starts the wrapped call
		// intent as given.
		ShortcutSetting.getInstance(pkg).fire(app, chosen.getBundleExtra(BUNDLE));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.other.Main", started.getComponent().getClassName());
		assertTrue(0 != (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
		ShortcutSetting.getInstance(pkg).fire(app, result.getBundleExtra(BUNDLE));
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:123", started.getDataString());
	}

	@Test
	public void storedBundlesThatFailTheChecksAreRefused() {
		// Each bad bundle goes with the setting at the same index in the second array. They are: a
		// string where a boolean belongs, an extra key x, brightness 101, timeout -2, type
		// "widget", level 8 over a maximum of 7, and a media level without its maximum.
		final Bundle[] bad = { bundle("wifi.extra.BOOLEAN_STATE", "yes"), bundle("bluetooth.extra.BOOLEAN_STATE", true, "x", 1),
				bundle("display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", false, "display_brightness.extra.INT_BRIGHTNESS", 101),
				bundle("display_sleep.extra.INT_SLEEP_TIMEOUT", -2), bundle("shortcut.extra.STRING_TYPE", "widget"),
				VolumeSetting.createBundle(8, 7, false, 1, 7, false), bundle("volume_media.extra.INT_MEDIA_VOLUME", 3) };
		final AbstractSetting[] settings = { WifiSetting.getInstance(pkg), BluetoothSetting.getInstance(pkg), DisplayBrightnessSetting.getInstance(pkg),
				DisplaySleepSetting.getInstance(pkg), ShortcutSetting.getInstance(pkg), VolumeSetting.getInstance(pkg), VolumeMediaSetting.getInstance(pkg) };
		// Each bundle must be refused both by checkBundle and by fire(). fail() throws an
		// AssertionError, which is not a RuntimeException, so the second catch cannot hide a
		// bundle that fire() accepted.
		for (int i = 0; i < bad.length; i++) {
			try {
				settings[i].checkBundle(bad[i]);
				fail(bad[i].toString());
			} catch (final BundleException expected) {
				// refused
			}
			try {
				settings[i].fire(app, bad[i]);
				fail(bad[i].toString());
			} catch (final RuntimeException expected) {
				// refused
			}
		}
		// Opening an editor on the first bad bundle must throw.
		try {
			open(WifiSettingActivity.class, bad[0]);
			fail();
		} catch (final RuntimeException expected) {
			// the editor does not show a bundle it cannot read
		}
	}

	@Test
	public void firedValuesAreFittedToTheDevice() {
		// a level kept from a device with another scale is scaled, and a quiet one never becomes silent
		VolumeMediaSetting.getInstance(pkg).fire(app, bundle("volume_media.extra.INT_MEDIA_VOLUME", 1, "volume_media.extra.INT_MEDIA_VOLUME_MAX", 1000));
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// silent without vibration is the silent ringer mode
		VolumeSetting.getInstance(pkg).fire(app, VolumeSetting.createBundle(0, 7, false, 0, 7, false));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// the screen never goes darker than 20 of 255
		DisplayBrightnessSetting.getInstance(pkg).fire(app, bundle("display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", false, "display_brightness.extra.INT_BRIGHTNESS", 5));
		assertEquals(20, system(Settings.System.SCREEN_BRIGHTNESS));
	}
}
