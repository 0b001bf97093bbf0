package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A managed location provider based on Skyhook's XPS or WPS.
 * The Skyhook location request runs on a background thread.
 */

public final class SkyhookLocationProvider implements ManagedLocationProvider {
	
	/**
	 * A handler which runs on a background thread.
	 */
	private final Handler handler;
	
	/**
	 * {@code true} to use XPS; {@code false} to use WPS.
	 */
	private final boolean useXps;
	
	/**
	 * Application context.
	 */
	private final Context context;
	
	/**
	 * The looper for {@link #handler}, which runs on its own background thread.
	 */
	private static final HandlerThread handlerThread;
	static {
		// One background thread is shared by every instance, both XPS and WPS.
		handlerThread =
				LocaleHelper.createHandlerThread(SkyhookLocationProvider.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
	}
	
	/**
	 * Checks the settings and creates or deletes the Skyhook log config
	 * {@code skyhookLog.conf} on external storage.
	 * Nothing is done without the permission to write external storage.
	 * @param context A context, which the Application is obtained from internally.
	 */
	public static synchronized void updateDebugLogConfig(final Context context) {
		// The method is static synchronized, so all callers on any thread take turns creating or
		// deleting the file.
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
		
		// Without write permission the file is neither created nor deleted.
		if (context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// This config flag defaults to false. True ensures the file exists, and false removes
			// it.
			if (config.getBoolean("1eNJmanNMmrJA8VBQxmb9u8Oq", false)) {
				final File logConfigFile = new File(Environment.getExternalStorageDirectory(), "skyhookLog.conf");
				
				// An existing file is left untouched and its contents are not checked.
				if (!logConfigFile.exists()) {
					FileWriter writer = null;
					try {
						writer = new FileWriter(logConfigFile);
						writer.append("DEBUG");
					} catch (final IOException e) {
						/*
						 * Ignore this error
						 */
						return;
					} finally {
						if (null != writer) {
							try {
								// Flush and close errors are ignored, so a partly written file may
								// remain.
								writer.flush();
								writer.close();
							} catch (final IOException e) {
								/*
								 * Ignore close & flush errors
								 */
							}
						}
					}
				}
			} else {
				/*
				 * Try to delete the log config
				 */
				final File logConfigFile = new File(Environment.getExternalStorageDirectory(), "skyhookLog.conf");
				if (logConfigFile.exists()) {
					// The result is ignored. A failed delete is retried on the next call.
					final boolean deleted = logConfigFile.delete();
				}
			}
		}
	}
	
	/**
	 * @param useXps {@code true} for XPS; {@code false} for WPS.
	 * @return human readable name.
	 */
	/* package */ static String getServiceName(final boolean useXps) {
		// This name is both the provider name and the only entry in the handler's providerNames.
		return (useXps) ? "xps" : "wps";
	}

	/**
	 * @param locationManager	the location manager
	 * @param packageManager	package manager for the application
	 * @return							<code>true</code> if and only if the device has GPS and the GPS provider is enabled.
	 */
	/* package */ static boolean isGpsAvailable(final LocationManager locationManager, final PackageManager packageManager) {
		// Without GPS hardware this returns false before the location manager is asked.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			return false;
		}
		
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
	
	/**
	 * The location requests run on a low priority background thread.
	 * @param ctx A context, which the Application is obtained from internally.
	 * @param usexps {@code true} to use XPS; {@code false} to use WPS.
	 */
	public SkyhookLocationProvider(final Context ctx, final boolean usexps) {
		if (null == ctx) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		context = LocaleHelper.getAppContext(ctx);
		useXps = usexps;
		// Read once here, so availability checks never re-query the feature.
		hasWifiFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
		// The handler's queue runs in order, so the register message queued below always runs
		// before any later START. That START relies on service and locationTracker being set.
		handler = new SkyhookLocationHandler(handlerThread.getLooper(), context, usexps);
		
		/*
		 * Queue registration right away. 
		 */
		handler.sendEmptyMessage(SkyhookLocationHandler.MESSAGE_REGISTER);
	}
	
	/**
	 * {@code true} if the device has the Wifi feature.
	 */
	final private boolean hasWifiFeature;
	
	@Override
	public void stop() {
		handler.sendEmptyMessage(SkyhookLocationHandler.MESSAGE_STOP);
	}
	
	@Override
	public void start(final LocationCallback callback) {
		if (null == callback) {
			throw new IllegalArgumentException("callback cannot be null");
		}
		
		handler.sendMessage(handler.obtainMessage(SkyhookLocationHandler.MESSAGE_START, callback));
	}
	
	@Override
	public boolean isAvailable(final LocationMode type) {
		if (null == type) {
			throw new IllegalArgumentException("type cannot be null");
		}
		
		final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
		
		if (useXps) {
			// XPS and WPS each have their own config flag, both defaulting to true.
			if (!config.getBoolean("6Lzx0yC3RMSbgxJAPGEReCaDh", true)) {
				return false;
			}
		} else {
			if (!config.getBoolean("9R02uyw1cOkptdP5rg4FRwlC8", true)) {
				return false;
			}
		}
	
		if (PluginUtils.isGenericEmulatorDevice(context)) {
			return false;
		}
		
		/*
		 * In airplane mode, Skyhook needs Wifi.
		 */
		if ((Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1)) {
			// In airplane mode, the provider is unavailable if the device has no Wifi feature or
			// Wifi is off.
			if (hasWifiFeature) {
				if (!((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
					/*
					 * Airplane mode is on, but Wifi is off, so not available
					 */
					return false;
				}
			} else {
				return false;
			}
		}
		
		if (useXps) {
			// The fine location permission matters only for XPS. WPS skips this check.
			if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
					context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
			
			/*
			 * Check roaming settings if GPS was requested
			 */
			final ConnectivityManager connectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null) {
				// While roaming on mobile data, a DATA_ROAMING value of 0 makes XPS unavailable.
				// If the setting is missing, the check passes.
				if (networkInfo.isRoaming()) {
					try {
						if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) == 0) {
							return false;
						}
					} catch (final Settings.SettingNotFoundException e) {
						// do nothing
					}
				}
			}
			
			/*
			 * Check GPS location settings if GPS was requested
			 */
			final LocationManager locationManager = (LocationManager)
					context.getSystemService(Context.LOCATION_SERVICE);
			final PackageManager packageManager = context.getPackageManager();
			
			// XPS also needs GPS hardware and an enabled GPS provider.
			if (!isGpsAvailable(locationManager, packageManager))
				return false;
		}
		
		// This last Wifi check applies to both XPS and WPS.
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		/*
		 * Verify Wifi has not explicitly been turned off.
		 */
		return !DeviceUtils.isWifiDisabled(wifiManager);
	}
	
	@Override
	public String getName() {
		return SkyhookLocationProvider.getServiceName(useXps);
	}
	
	@Override
	public int getPriority() {
		// XPS ranks above WPS and the plain Wifi provider.
		return (useXps) ? 3 : 2; // 3 for XPS, 2 for WPS
	}
}
