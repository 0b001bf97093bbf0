package com.soldevo.locale;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks of the platform, the device and this build of the app.
 */
public final class PluginUtils {

	/**
	 * Files whose presence shows that the device has been rooted.
	 */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private PluginUtils() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * @return {@code true} on Android 2.3 (Gingerbread, API 9) or later.
	 */
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * @return {@code true} on Android 3.0 (Honeycomb, API 11) or later.
	 */
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * @return {@code true} on Android 3.1 (Honeycomb MR1, API 12) or later.
	 */
	public static boolean isHoneycombMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * @return {@code true} on Android 4.0 (Ice Cream Sandwich, API 14) or later.
	 */
	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return {@code true} on Android 4.1 (Jelly Bean, API 16) or later.
	 */
	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * @return {@code true}: ACTION_BATTERY_CHANGED carries the level on every supported platform.
	 */
	public static boolean isBatteryMonitoringSupported() {
		return true;
	}

	/**
	 * @return {@code true} where {@link java.net.HttpURLConnection} is the better HTTP client than
	 *         Apache's, which is from Gingerbread on.
	 */
	public static boolean isHttpUrlConnectionPreferred() {
		return isGingerbreadOrLater();
	}

	/**
	 * @return {@code true} where a broadcast receiver can finish its work on another thread
	 *         ({@code BroadcastReceiver.goAsync()}, Honeycomb on).
	 */
	public static boolean isNotificationClickTaskSupported() {
		return isHoneycombOrLater();
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if this build of the app is debuggable.
	 */
	public static boolean isDebugBuild(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * @return {@code true} if debug logging is switched on for the app's log tag, e.g. by
	 *         {@code adb shell setprop log.tag.Locale DEBUG}. Turns on extra checks.
	 */
	public static boolean isDebugMode() {
		try {
			return Log.isLoggable(Logger.TAG, Log.DEBUG);
		} catch (final RuntimeException e) {
			// Log.isLoggable can fail outside a device (no system properties).
			return false;
		}
	}

	/**
	 * @return {@code true} if running on the Android emulator.
	 */
	public static boolean isEmulator() {
		return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) //$NON-NLS-1$ //$NON-NLS-2$
				|| (null != Build.PRODUCT && Build.PRODUCT.startsWith("sdk_")) //$NON-NLS-1$
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE) //$NON-NLS-1$ //$NON-NLS-2$
				|| (null != Build.FINGERPRINT && Build.FINGERPRINT.startsWith("generic")); //$NON-NLS-1$
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if running on the emulator's generic device, which lacks real hardware
	 *         such as location, Wi-Fi and telephony radios.
	 */
	public static boolean isGenericEmulatorDevice(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		return isEmulator() && null != Build.DEVICE && Build.DEVICE.startsWith("generic"); //$NON-NLS-1$
	}

	/**
	 * Checks whether the UI is being driven by the monkey test tool rather than by a user.
	 *
	 * @param context Application context.
	 * @return {@code true} if a user, not the monkey, is using the device.
	 */
	public static boolean checkNotMonkey(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		return !ActivityManager.isUserAMonkey();
	}

	/**
	 * @return {@code true} if the device has been rooted (an {@code su} binary or the Superuser
	 *         app is present).
	 */
	public static boolean isRooted() {
		for (final String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param context Application context.
	 * @return The app's version code.
	 */
	public static int getVersionCode(final Context context) {
		return getPackageInfo(context, 0).versionCode;
	}

	/**
	 * @param context Application context.
	 * @return The app's version name.
	 */
	public static String getVersionName(final Context context) {
		return getPackageInfo(context, 0).versionName;
	}

	/**
	 * @param context Application context.
	 * @return When the app was installed or last updated, in wall time milliseconds.
	 */
	public static long getLastUpdateTime(final Context context) {
		if (isGingerbreadOrLater()) {
			return getPackageInfo(context, 0).lastUpdateTime;
		}

		// Before Gingerbread the time of the installed package file is the best record.
		return new File(context.getApplicationInfo().sourceDir).lastModified();
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if this is a beta build: its version name contains "beta".
	 */
	public static boolean isBeta(final Context context) {
		final String versionName = getVersionName(context);

		return null != versionName && versionName.toLowerCase(Locale.US).contains("beta"); //$NON-NLS-1$
	}

	/**
	 * Checks the app's signing certificate against the known certificates in
	 * {@code R.array.config_known_signatures}.
	 *
	 * @param context Application context.
	 * @return {@code true} if the app is signed with a known certificate; {@code false} if it is
	 *         signed with any other, or its signatures cannot be read.
	 */
	public static boolean isKnownSignature(final Context context) {
		final List<String> known = Arrays.asList(context.getResources().getStringArray(R.array.config_known_signatures));

		final Signature[] signatures;
		try {
			signatures = getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures;
		} catch (final RuntimeException e) {
			return false;
		}

		if (null == signatures) {
			return false;
		}

		for (final Signature signature : signatures) {
			if (known.contains(signature.toCharsString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if the app may write its backup to external storage, which needs the
	 *         {@code WRITE_EXTERNAL_STORAGE} permission.
	 */
	public static boolean hasBackupEnabler(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * @return {@code true}: every build carries the analytics library; what it sends is up to the
	 *         library and its account settings.
	 */
	public static boolean isAnalyticsEnabled() {
		return true;
	}

	/**
	 * Whether the map work-around is in force; {@code HackMapView} switches it off while it draws.
	 */
	private static volatile boolean hackActive = false;

	public static boolean isHackActive() {
		return hackActive;
	}

	public static void setHackActive(final boolean isActive) {
		hackActive = isActive;
	}

	/**
	 * @return The {@link PackageInfo} of the app itself.
	 */
	private static PackageInfo getPackageInfo(final Context context, final int flags) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (final PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException(e);
		}
	}
}
