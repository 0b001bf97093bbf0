package com.soldevo.locale;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Checks and changes of the device's radios: airplane mode, Wi-Fi and the Wi-Fi hotspot.
 */
public final class DeviceUtils {
	/**
	 * Hotspot state of the {@code android.net.wifi.WIFI_AP_STATE_CHANGED} broadcast's
	 * {@code wifi_state} extra: the hotspot is off (the platform's hidden
	 * {@code WifiManager.WIFI_AP_STATE_DISABLED}).
	 */
	public static final int WIFI_AP_STATE_DISABLED = 11;

	/**
	 * Hotspot state: the hotspot is on (the platform's hidden
	 * {@code WifiManager.WIFI_AP_STATE_ENABLED}).
	 */
	public static final int WIFI_AP_STATE_ENABLED = 13;

	private DeviceUtils() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if airplane mode is on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(final Context context) {
		final ContentResolver resolver = context.getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return 0 != Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
		}

		return 0 != Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0);
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if the device has no mobile data network, only Wi-Fi.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiOnly(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return null == connectivityManager || null == connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if Wi-Fi is the device's primary network: it has no mobile data
	 *         network. Same as {@link #isWifiOnly(Context)}.
	 */
	public static boolean isWifiPrimary(final Context context) {
		return isWifiOnly(context);
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if Wi-Fi is on and connected to a network.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiOnAndConnected(final Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (null == wifiManager || !wifiManager.isWifiEnabled()) {
			return false;
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager) {
			return false;
		}

		final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return null != info && info.isConnected();
	}

	/**
	 * @param wifiManager The Wi-Fi manager.
	 * @return {@code true} if Wi-Fi has been turned off (or is turning off) and cannot scan either:
	 *         from Jelly Bean MR2 on, an "always scan" setting keeps scans available while Wi-Fi is
	 *         off.
	 */
	public static boolean isWifiDisabled(final WifiManager wifiManager) {
		final int state = wifiManager.getWifiState();
		if (WifiManager.WIFI_STATE_DISABLED != state && WifiManager.WIFI_STATE_DISABLING != state) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return !wifiManager.isScanAlwaysAvailable();
		}

		return true;
	}

	/**
	 * @param wifiManager The Wi-Fi manager.
	 * @return {@code true} if the Wi-Fi hotspot is on. The platform's query is not public, so it is
	 *         called by reflection; where it is missing the hotspot counts as off.
	 */
	public static boolean isWifiApEnabled(final WifiManager wifiManager) {
		if (null == wifiManager) {
			return false;
		}

		try {
			final Method method = WifiManager.class.getMethod("isWifiApEnabled"); //$NON-NLS-1$
			return Boolean.TRUE.equals(method.invoke(wifiManager));
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Turns Wi-Fi on or off. Needs the {@code android.permission.CHANGE_WIFI_STATE} permission.
	 * From Android 10 on the platform lets only system apps do this, and the request is ignored.
	 *
	 * @param context Application context.
	 * @param isEnabled {@code true} to turn Wi-Fi on, {@code false} to turn it off.
	 * @return {@code true} if the request was accepted.
	 */
	@SuppressWarnings("deprecation")
	public static boolean setWifiEnabled(final Context context, final boolean isEnabled) {
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (null == wifiManager) {
			return false;
		}

		return wifiManager.setWifiEnabled(isEnabled);
	}
}
