package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.HashMap;

/**
 * A managed location provider based on device Wifi connectivity.
 * <p>
 * Upon receiving {@link ManagedLocationProvider#start start}, {@code WifiLocationProvider}
 * checks if the current {@link WifiManager#getConnectionInfo WIFI connection}
 * matches a {@link #getKnownWifiLocations known location}.  If it does not, the provider
 * scans for available WIFI networks and looks them up in the known locations.
 */
public final class WifiLocationProvider implements ManagedLocationProvider {
    /**
     * Handler for Wifi scan requests, running on {@link #handlerThread}.
     */
    private final Handler handler;

    /**
     * Application context.
     */
    private final Context context;

    /**
     * The looper for {@link #handler}, which runs on its own background thread.
     */
    private static final HandlerThread handlerThread;
    static {
        // One background thread is created when the class loads and is shared by every instance of
        // this provider.
        handlerThread = LocaleHelper
                .createHandlerThread(
                        WifiLocationProvider.class.getSimpleName(),
                        Process.THREAD_PRIORITY_BACKGROUND);
    }
    
    /**
     * @param context application context.
     * @throws IllegalArgumentException if {@code context} is null.
     */
    public WifiLocationProvider(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        this.context = LocaleHelper.getAppContext(context);

        // start and stop only queue messages on this handler. All scan state is therefore read and
        // written on the one background thread.
        handler = new WifiScanHandler(handlerThread.getLooper(), this.context);
    }
    
    /**
     * @param context Application context.
     * @return A map of BSSID addresses to the locations of known Wifi hotspots.
     */
    static HashMap<String, Location> getKnownWifiLocations(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        final HashMap<String, Location> out = new HashMap<String, Location>();

        Cursor cursor = null;

        try {
            // The provider is queried on every call and nothing is cached, so edits to known
            // locations show up on the next lookup.
            cursor = context.getContentResolver().query(WifiUris.CONTENT_URI,
                    PROJECTION_COLUMNS, null, null, null);

            // Throws IllegalArgumentException if a column is missing. The cursor is still closed
            // in the finally block.
            final int macIndex = cursor
                    .getColumnIndexOrThrow("mac");
            final int latitudeIndex = cursor
                    .getColumnIndexOrThrow("latitude");
            final int longitudeIndex = cursor
                    .getColumnIndexOrThrow("longitude");

            while (cursor.moveToNext()) {
                // If two rows share a MAC, the later row replaces the earlier one in the map.
                final String mac = cursor.getString(macIndex);
                final int latitude = cursor.getInt(latitudeIndex);
                final int longitude = cursor.getInt(longitudeIndex);

                final Location location = new Location("wifi");
                // Coordinates are stored as integer microdegrees. For example, 37422000 becomes
                // 37.422 degrees.
                location.setLatitude(latitude / 1E6);
                location.setLongitude(longitude / 1E6);
                location.setAccuracy(75); // 75 meters accuracy - just an
                // estimate

                out.put(mac, location);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return out;
    }

    @Override
    public void stop() {
        handler.sendEmptyMessage(WifiScanHandler.MESSAGE_STOP);
    }

    @Override
    public void start(final LocationCallback callback) {
        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        handler.sendMessage(handler.obtainMessage(WifiScanHandler.MESSAGE_START, callback));
    }

    @Override
    public boolean isAvailable(final LocationMode type) {
        if (null == type) {
            throw new IllegalArgumentException("type cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context)
                .getConfiguration().genericConfig;

        // This config flag defaults to true. Setting it to false disables the provider before any
        // hardware check.
        if (!config.getBoolean("aDQ0UjevrieBmzVoaSo4iCaEG", true)) {
            return false;
        }

        if (PluginUtils.isGenericEmulatorDevice(context)) {
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WIFI)) {
            return false;
        }

        /*
         * If Wifi is primary, then the provider is available whenever Wifi is enabled.
         */
        if (DeviceUtils.isWifiPrimary(context)) {
            // When Wifi is primary, the known-locations check below is skipped.
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .isWifiEnabled();
        }

        if (DeviceUtils
                .isWifiDisabled((WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE))) {
            return false;
        }

        // Otherwise at least one known location is required. Note that this runs a provider query
        // on every availability check.
        return !getKnownWifiLocations(context).isEmpty();
    }

    @Override
    public String getName() {
        return "wifi";
    }

    @Override
    public int getPriority() {
        // Ranks with WPS (also 2) and below XPS (3).
        return 2;
    }

    /**
     * Columns to load from {@link LocationsProvider}.
     */
    private static final String[] PROJECTION_COLUMNS = { "mac",
            "latitude",
            "longitude" };
}
