/*
 * Reacts to Wi-Fi state broadcasts for the callback that registered it, and settles the requesters
 * queued in that callback's pendingHandlers list. When Wi-Fi reaches the enabled state, each
 * queued handler is granted. An unknown state, or too many enable attempts, denies them instead.
 * Either way the list is cleared, the counter is reset and queued timeouts are removed from
 * LocaleWifiManager.handler. The callback registers this receiver with a Handler on
 * LocaleWifiManager.handlerThread, so onReceive runs on the same thread as handleMessage and both
 * use the list without locking.
 */
package com.soldevo.locale.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

public final class LocaleWifiManager$WifiHandlerCallback$LocaleWifiReceiver extends BroadcastReceiver {
    /**
     * Tag for logging.
     */
    private final String logTag;
    /**
     * Counts the attempts to turn Wi-Fi on since the last result. Once it
     * exceeds five while handlers are still waiting, those handlers are
     * denied.
     */
    private int mEnableWifiCount;

    /**
     * Reference to {@link LocaleWifiManager$WifiHandlerCallback}, for
     * notification of Wi-Fi changing states
     */
    /* default */final LocaleWifiManager$WifiHandlerCallback callback;

    /**
     * @param callback Reference to
     *            {@link LocaleWifiManager$WifiHandlerCallback}.
     */
    public LocaleWifiManager$WifiHandlerCallback$LocaleWifiReceiver(
            LocaleWifiManager$WifiHandlerCallback callback) {

        super();

        this.logTag = LocaleWifiManager$WifiHandlerCallback.TAG
                + "."
                + LocaleWifiManager$WifiHandlerCallback$LocaleWifiReceiver.class
                        .getSimpleName();
        this.mEnableWifiCount = 0;

        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The limit is checked against the count from earlier broadcasts, before this one is
        // counted, and the switch below still runs afterwards. With the count at 6, the next
        // broadcast denies and resets first, then a DISABLED state may raise the count to 1 again.
        if (mEnableWifiCount > 5
                && !callback.pendingHandlers.isEmpty()) {
            for (Handler h : callback.pendingHandlers) {
                h.sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_DENIED);
            }
            mEnableWifiCount = 0;
            // Dropping the timeouts keeps an already denied requester from getting a second denial
            // when its delayed timeout fires.
            LocaleWifiManager.handler
                    .removeMessages(LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT);
            callback.pendingHandlers.clear();
        }

        // A broadcast without the state extra is read as unknown and takes the denial branch.
        switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN)) {
            // Wi-Fi is turned back on only while locks are held, and each such attempt counts
            // toward the limit.
            case WifiManager.WIFI_STATE_DISABLED: {
                if (callback.hasWifiLocks()) {
                    mEnableWifiCount += 1;
                    callback.wifiManager.setWifiEnabled(true);
                }

            }
                break;
            case WifiManager.WIFI_STATE_DISABLING: {
                if (callback.hasWifiLocks()) {
                    mEnableWifiCount += 1;
                    callback.wifiManager.setWifiEnabled(true);
                }
            }
                break;
            case WifiManager.WIFI_STATE_ENABLED: {
                for (Handler h : callback.pendingHandlers) {
                    h.sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_GRANTED);
                }

                mEnableWifiCount = 0;
                LocaleWifiManager.handler
                        .removeMessages(LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT);
                callback.pendingHandlers.clear();
            }
                break;
            // Enabling is counted without another enable call, so a disabled broadcast followed by
            // an enabling one adds two.
            case WifiManager.WIFI_STATE_ENABLING: {
                mEnableWifiCount += 1;
            }
                break;
            case WifiManager.WIFI_STATE_UNKNOWN: {
                if (false == callback.pendingHandlers
                        .isEmpty()) {
                    for (Handler h : callback.pendingHandlers) {
                        h.sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_DENIED);
                    }

                    mEnableWifiCount = 0;
                    LocaleWifiManager.handler
                            .removeMessages(LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT);
                    callback.pendingHandlers.clear();
                }
            }
                break;
            default:
                throw new RuntimeException(String
                        .format("%s.onReceive(): Fell through switch statement",
                                this.logTag));

        }
    }
}
