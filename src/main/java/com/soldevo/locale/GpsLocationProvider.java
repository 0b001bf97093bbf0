package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;

/**
 * <p>
 * Provides GPS location using {@link GpsFixController}.
 * </p>
 */
public final class GpsLocationProvider implements LocationProvider, ManagedLocationProvider {
    /**
     * One background thread is shared by every instance, and each provider's handler runs its
     * messages on it. Start, stop and timeout handling for GPS therefore happen on one thread and
     * never interleave.
     */
    private static final HandlerThread handlerThread = LocaleHelper.createHandlerThread(
            GpsLocationProvider.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Private handler for updating the state of the class in a thread-safe way.
     */
    private final Handler handler;

    /**
     * The application context.
     */
    private final Context context;

    /**
     * Constructs an instance of the provider.
     * 
     * @param context A context. The application context will be retrieved from this.
     */
    public GpsLocationProvider(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // Only the application context is kept, so the provider does not hold on to a
        // shorter-lived context.
        this.context = LocaleHelper.getAppContext(context);
        this.handler = new GpsLocationHandler(handlerThread.getLooper(), this.context);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final void stop() {
        // Stop is posted rather than run inline, so it is handled in order after any start already
        // queued.
        handler.sendEmptyMessage(GpsLocationHandler.MESSAGE_STOP);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final void start(final LocationCallback callback) {
        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null"); //$NON-NLS-1$
        }

        // The callback travels as the message object. A start sent while a GPS session is active
        // is ignored, along with its callback.
        handler.sendMessage(handler.obtainMessage(GpsLocationHandler.MESSAGE_START, callback));
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final boolean isAvailable(final LocationMode type) {
        if (null == type) {
            throw new IllegalArgumentException("type cannot be null"); //$NON-NLS-1$
        }

        boolean rVal = false;

        // The checks run in order, and the first one that fails leaves rVal false. If the setting
        // is absent it counts as turned on.
        if (!LocaleApplication.getCache(context).getConfiguration().genericConfig.getBoolean(
                "Y8yFBO2rPqUKSOkdIeecsvUtL", true)) { //$NON-NLS-1$
            // Turned off in the settings
        } else if (PluginUtils.isGenericEmulatorDevice(context)) {
            // Not used on emulators
        } else if (-1 == context.getPackageManager().checkPermission(
                "android.permission.ACCESS_FINE_LOCATION", context.getPackageName())) { //$NON-NLS-1$
            // -1 is the package manager's result for a denied permission.
            Object[] args = {
                "android.permission.ACCESS_FINE_LOCATION"
            }; //$NON-NLS-1$

        } else if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS)) {
            Object[] args = {
                PackageManager.FEATURE_LOCATION_GPS
            }; //$NON-NLS-1$

        } else {
            rVal = true;

            // Only one-shot requests get the roaming and telephony checks; other modes are
            // available once the checks above pass.
            if (LocationMode.ONE_SHOT == type) {
                /*
                 * If the mobile network is roaming and data roaming is disabled, don't collect a
                 * location.
                 */
                final ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                final NetworkInfo mobileNetworkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (null != mobileNetworkInfo) {
                    if (mobileNetworkInfo.isRoaming()) {
                        try {
                            // A data roaming value of 0 means roaming data is off, and this return
                            // overrides the true set above. A missing setting leaves rVal true.
                            if (0 == Settings.Secure.getInt(context.getContentResolver(),
                                    Settings.Secure.DATA_ROAMING)) {
                                return false;
                            }
                        } catch (final Settings.SettingNotFoundException e) {
                            // Without the setting, roaming is not treated as disabled
                        }
                    }
                }

                /*
                 * One-shot requires a telephony stack.
                 */
                if (!context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY)) {
                    Object[] args2 = {
                        PackageManager.FEATURE_TELEPHONY
                    }; //$NON-NLS-1$

                    // One-shot is reported unavailable without telephony, even on a device with
                    // GPS hardware.
                    rVal = false;
                }
            }
        }

        return rVal;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int getPriority() {
        // This is a fixed value; how it ranks against other providers is decided by the caller.
        return 3;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return LocationManager.GPS_PROVIDER;
    }
}
