package com.soldevo.locale.location;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;

import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.platform.FeatureChecks;
import com.soldevo.locale.service.WakeLockHolder;

import java.lang.reflect.Method;

/**
 * Manages the Wi-Fi state and Wi-Fi locks on a background handler thread.
 */
public final class LocaleWifiManager {

    /**
     * Tag used to name the handler thread and the wake locks.
     */
    /* default */static final String TAG = LocaleWifiManager.class
            .getSimpleName();

    /**
     * Handler thread for handling Wi-Fi messages.
     */
    /* default */static final HandlerThread handlerThread = new HandlerThread(
            TAG, Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * The non-public isWifiApEnabled method of {@link WifiManager}, or
     * {@code null} if it is not available.
     */
    private static final Method isWifiApEnabledMethod = lookupIsWifiApEnabledMethod();

    /**
     * Handler using the {@link LocaleWifiManager$WifiHandlerCallback} on a
     * background thread.
     */
    /* default */static final Handler handler;

    static {
        // The thread must be started first, because getLooper() returns null for a thread that has
        // not been started. The callback's constructor also builds handlers on this looper.
        handlerThread.start();
        // Every Wi-Fi message runs on this one thread, so the callback's lists and fields are only
        // touched from here and need no locking.
        handler = new Handler(handlerThread.getLooper(),
                new LocaleWifiManager$WifiHandlerCallback(LocaleApplication.getInstance()));
    }

    /**
     * @return {@code true} if Wi-Fi is disabled because Airplane Mode is
     *         enabled.
     */
    public static boolean isWifiBlockedByAirplaneMode(Context context) {
        final ContentResolver cr = context.getContentResolver();
        // If the setting is missing it reads as 0, which counts as airplane mode off.
        final Boolean airplaneModeEnabled = Settings.System.getInt(cr,
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        if (true == airplaneModeEnabled) {
            final String airplaneRadios = Settings.System.getString(cr,
                    Settings.System.AIRPLANE_MODE_RADIOS);

            // With airplane mode on, a null radio list is treated as if airplane mode turns Wi-Fi
            // off.
            if (null == airplaneRadios
                    || airplaneRadios.contains(Settings.System.RADIO_WIFI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lookup the isWifiApEnabled method on the Wi-Fi {@link WifiManager}. This
     * is a non-public API.
     *
     * @return The isWifiApEnabled method of {@link WifiManager}, or
     *         {@code null} if it is not available.
     */
    private static Method lookupIsWifiApEnabledMethod() {
        // This runs once, at class load. If the check fails or the lookup throws, the field stays
        // null for the life of the process.
        if (FeatureChecks.isWifiApQuerySupported()) {
            try {
                return WifiManager.class.getMethod("isWifiApEnabled");
            } catch (final Exception re) {
                /*
                 * This is safe to ignore. It indicates the method is not
                 * available, so it won't be called.
                 */
            }
        }

        return null;
    }

    /**
     * Determines if the Wi-Fi Manager's Access Point is currently enabled.
     *
     * @param wifiManager Reference to the Wi-Fi manager.
     * @return {@code true} if and only if the access point is enabled.
     */
    public static boolean isWifiApEnabled(WifiManager wifiManager) {
        // Checked on every call as well as at lookup, so unsupported platforms return before any
        // reflection.
        if (!FeatureChecks.isWifiApQuerySupported()) {
            return false;
        }

        final Method isWifiApEnabledMethod = LocaleWifiManager.isWifiApEnabledMethod;

        if (null == isWifiApEnabledMethod) {
            return false;
        }

        boolean isEnabled = false;

        try {
            // If the call returns null, unboxing it throws NullPointerException inside this try,
            // so the result falls back to false like any other failure.
            isEnabled = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
        } catch (final Exception ex) {
            // Unable to determine the state; assume the access point is disabled
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Asynchronously requests that Wi-Fi be enabled or disabled. While Wi-Fi
     * locks are held, the request is remembered and applied once the last lock
     * is released.
     *
     * @param isEnabled {@code true} to enable. {@code false} to disable.
     */
    public static void requestWifiEnabled(final Context context,
            final boolean isEnabled) {
        // Keeps the device awake until the handler thread takes the message. The callback releases
        // it in a finally block.
        WakeLockHolder message = new WakeLockHolder(context, TAG);
        message.acquire();
        // arg1 carries the flag, 1 to enable and 0 to disable.
        LocaleWifiManager.handler.sendMessage(LocaleWifiManager.handler
                .obtainMessage(
                        LocaleWifiManager.MSG_REQUEST_WIFI_ENABLED,
                        (isEnabled) ? 1 : 0, 0, message));
    }

    /**
     * Handler message indicating a request to enable or disable Wi-Fi.
     */
    /* default */static final int MSG_REQUEST_WIFI_ENABLED = 3;
    /**
     * Handler message indicating a request for a Wi-Fi lock.
     */
    /* default */static final int MSG_GRANT_WIFI_TOKEN = 0;
    /**
     * Handler message indicating a request to release a Wi-Fi lock.
     */
    /* default */static final int MSG_RELEASE_WIFI_TOKEN = 1;
    /**
     * Message sent to a requesting handler when Wi-Fi is available.
     */
    /* default */static final int MSG_WIFI_TOKEN_GRANTED = 100;
    /**
     * Message sent to a requesting handler when Wi-Fi is not available.
     */
    /* default */static final int MSG_WIFI_TOKEN_DENIED = 101;
    /**
     * Handler message indicating that waiting for Wi-Fi to turn on timed out.
     */
    /* default */static final int MSG_WIFI_TOKEN_TIMEOUT = 4;
    /**
     * Number of milliseconds to wait for Wi-Fi to turn on.
     */
    /* default */static final long WIFI_TIMEOUT_MS = 11000L;
}
