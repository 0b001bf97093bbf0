/*
 * Serializes Wi-Fi lock requests, lock releases, timeouts and enable/disable requests as messages
 * on LocaleWifiManager's background handler thread. A grant request is recorded in wifiLocks with
 * its Wi-Fi lock and wake lock acquired. The requester is then either answered at once or, when
 * Wi-Fi is off or turning on, queued in pendingHandlers with a delayed timeout for the receiver to
 * settle. The Wi-Fi state seen when the first lock is taken is kept in previousWifiState and
 * restored once the last lock is released, which also stops the watchdog. Enable or disable
 * requests arriving while locks are held only overwrite that remembered state.
 */
package com.soldevo.locale.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.soldevo.locale.service.WakeLockHolder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class LocaleWifiManager$WifiHandlerCallback implements Handler.Callback {

    /* default */static final String TAG = LocaleWifiManager.TAG + "."
            + LocaleWifiManager$WifiHandlerCallback.class.getSimpleName();
    /**
     * Handlers which are waiting for Wi-Fi to be enabled.
     */
    /* default */final List<Handler> pendingHandlers = new LinkedList<Handler>();

    /**
     * Holds one entry per acquisition, whether granted or denied, so a request taken twice appears
     * twice. A non-empty list is what hasWifiLocks reports, and the state at the first lock is
     * recorded only while the list is empty.
     */
    private final List<WifiLockRequest> wifiLocks = new LinkedList<WifiLockRequest>();

    /**
     * The state of Wi-Fi before the first Wi-Fi lock was taken. This is
     * {@code true} if Wi-Fi was enabled, {@code false} if Wi-Fi was disabled
     * and {@code null} if unknown.
     */
    private Boolean previousWifiState = null;

    /**
     * Custom BroadcastReceiver to receive Wi-Fi state change messages to
     * expedite the activation of Wi-Fi.
     */
    private final BroadcastReceiver wifiStateReceiver;

    /**
     * Started while Wi-Fi is being turned on for a lock, stopped once all
     * locks are released.
     */
    private final WifiWatchdog wifiWatchdog;

    /**
     * Reference to the Wi-Fi Manager.
     */
    /* default */final WifiManager wifiManager;

    /**
     * Reference the context.
     */
    private final Context context;

    /**
     * The receiver and the watchdog both get handlers on LocaleWifiManager.handlerThread, which
     * LocaleWifiManager's static initializer starts before building this callback, so broadcasts
     * arrive on the thread that runs handleMessage.
     */
    public LocaleWifiManager$WifiHandlerCallback(Context context) {
        this.context = context;

        this.wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        this.wifiStateReceiver = new LocaleWifiManager$WifiHandlerCallback$LocaleWifiReceiver(this);
        this.context.registerReceiver(this.wifiStateReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), null /*
                                                                               * broadcastPermission
                                                                               */,
                new Handler(LocaleWifiManager.handlerThread.getLooper()));

        this.wifiWatchdog = new WifiWatchdog(this.context, new Handler(
                LocaleWifiManager.handlerThread.getLooper()));

    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LocaleWifiManager.MSG_GRANT_WIFI_TOKEN: {
                final WifiLockRequest wifiLockRequest = (WifiLockRequest) msg.obj;

                // Wi-Fi cannot be used here, so the requester is denied at once. The lock, its
                // count and the wake lock are still taken and previousWifiState is not recorded,
                // so the requester must still send a release message to balance them.
                if ((false == this.wifiManager.isWifiEnabled() && LocaleWifiManager
                        .isWifiBlockedByAirplaneMode(this.context))
                        || LocaleWifiManager.isWifiApEnabled(this.wifiManager)) {
                    this.wifiLocks.add(wifiLockRequest);
                    wifiLockRequest.wifiLock.acquire();
                    wifiLockRequest.lockCount += 1;
                    wifiLockRequest.wakeLock.acquire();
                    wifiLockRequest.handler
                            .sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_DENIED);
                } else {
                    switch (this.wifiManager.getWifiState()) {
                        // Wi-Fi is already turning on, so it is recorded as on and no enable call
                        // is made. The requester waits in pendingHandlers for the receiver's
                        // ENABLED broadcast or for the timeout.
                        case WifiManager.WIFI_STATE_ENABLING: {
                            if (false == hasWifiLocks()) {
                                this.previousWifiState = true;
                            }

                            // The timeout carries this request so MSG_WIFI_TOKEN_TIMEOUT can deny
                            // exactly this requester after WIFI_TIMEOUT_MS; the receiver removes
                            // it once the queue is settled.
                            LocaleWifiManager.handler.sendMessageDelayed(
                                    LocaleWifiManager.handler.obtainMessage(
                                            LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT,
                                            wifiLockRequest),
                                    LocaleWifiManager.WIFI_TIMEOUT_MS);
                            this.wifiLocks.add(wifiLockRequest);
                            wifiLockRequest.wifiLock.acquire();
                            wifiLockRequest.lockCount += 1;
                            wifiLockRequest.wakeLock.acquire();
                            this.pendingHandlers.add(wifiLockRequest.handler);
                        }
                            break;
                        case WifiManager.WIFI_STATE_DISABLING:
                        case WifiManager.WIFI_STATE_DISABLED: {
                            // Recording false makes the last release turn Wi-Fi back off; the
                            // watchdog runs from here until the last lock is released.
                            if (false == hasWifiLocks()) {
                                this.previousWifiState = false;
                            }

                            LocaleWifiManager.handler.sendMessageDelayed(
                                    LocaleWifiManager.handler.obtainMessage(
                                            LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT,
                                            wifiLockRequest),
                                    LocaleWifiManager.WIFI_TIMEOUT_MS);
                            this.wifiLocks.add(wifiLockRequest);
                            wifiLockRequest.wifiLock.acquire();
                            wifiLockRequest.lockCount += 1;
                            wifiLockRequest.wakeLock.acquire();
                            this.wifiWatchdog.start();
                            this.pendingHandlers.add(wifiLockRequest.handler);

                            this.wifiManager.setWifiEnabled(true);

                        }
                            break;
                        // Wi-Fi is already on, so the requester is granted immediately without
                        // joining pendingHandlers or scheduling a timeout.
                        case WifiManager.WIFI_STATE_ENABLED: {
                            if(false == hasWifiLocks()) {
                            	this.previousWifiState = true;
                            }

                            this.wifiLocks.add(wifiLockRequest);
                            wifiLockRequest.wifiLock.acquire();
                            wifiLockRequest.lockCount += 1;
                            wifiLockRequest.wakeLock.acquire();
                            wifiLockRequest.handler
                                    .sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_GRANTED);
                        }
                            break;
                        // With the state unknown, previousWifiState stays null so the last release
                        // changes nothing, and the requester is denied while still holding the
                        // lock.
                        case WifiManager.WIFI_STATE_UNKNOWN: {
                            if(false == hasWifiLocks()) {
                            	this.previousWifiState = null;
                            }
                            
                            this.wifiLocks.add(wifiLockRequest);
                            wifiLockRequest.wifiLock.acquire();
                            wifiLockRequest.lockCount += 1;
                            wifiLockRequest.wakeLock.acquire();
                            wifiLockRequest.handler
                                    .sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_DENIED);
                        }
                            break;
                        // Any other state value acquires nothing and sends no reply.
                        default:
                            break;
                    }
                }

                break;
            }

            case LocaleWifiManager.MSG_RELEASE_WIFI_TOKEN: {
                final WifiLockRequest wifiLockRequest = (WifiLockRequest) msg.obj;

                // Each release must match an earlier acquisition; releasing with a count of zero
                // throws instead of releasing the Wi-Fi lock.
                if (wifiLockRequest.lockCount > 0) {
                    wifiLockRequest.wifiLock.release();
                    wifiLockRequest.lockCount -= 1;
                } else {
                    throw new RuntimeException(String.format(
                            "%s.handleMessage(): Wi-Fi lock \"%s\" was underlocked",
                            TAG, wifiLockRequest.tag));
                }

                if (wifiLockRequest.lockCount <= 0) {
                    // removeAll with a singleton drops every copy of this request at once, since
                    // each acquisition adds it once.
                    this.wifiLocks.removeAll(Collections.singleton(wifiLockRequest));
                }

                // Restore the remembered Wi-Fi state only once no other locks are held
                if (false == hasWifiLocks()) {
                    // Worked case: Wi-Fi was off at the first lock, so previousWifiState is false;
                    // at the last release the state is ENABLED, so setWifiEnabled(false) restores
                    // it. A null previousWifiState leaves Wi-Fi as it is in every branch.
                    switch (this.wifiManager.getWifiState()) {
                        case WifiManager.WIFI_STATE_DISABLED: {
                        	if(previousWifiState != null && true == previousWifiState) {
                        		this.wifiManager.setWifiEnabled(true);
                        	}
                        }
                        break;
                        case WifiManager.WIFI_STATE_DISABLING: {
                        	if(previousWifiState != null && true == previousWifiState) {
                        		this.wifiManager.setWifiEnabled(true);
                        	}
                        }
                        break;
                        case WifiManager.WIFI_STATE_ENABLING: {
                            if(previousWifiState != null &&  false == previousWifiState) {
                        		this.wifiManager.setWifiEnabled(false);
                        	}
                        }
                        break;
                        case WifiManager.WIFI_STATE_ENABLED: {
                            if(previousWifiState != null &&  false == previousWifiState) {
                        		this.wifiManager.setWifiEnabled(false);
                        	}
                        }
                        break;
                        case WifiManager.WIFI_STATE_UNKNOWN: {
                            if(previousWifiState != null) {
                            	 this.wifiManager.setWifiEnabled(previousWifiState);
                            }
                        }
                        break;
                        default:
                        break;
                    }

                    // Clearing the remembered state lets the next first lock record the state
                    // afresh.
                    this.previousWifiState = null;
                    this.wifiWatchdog.stop();
                }

                // This runs on every release message, matching the wake lock acquired with each
                // grant request, even when other locks remain.
                wifiLockRequest.wakeLock.release();
                break;
            }

            case LocaleWifiManager.MSG_WIFI_TOKEN_TIMEOUT: {
                final WifiLockRequest wifiLockRequest = (WifiLockRequest) msg.obj;

                // Only the requester carried by the timeout is told; its lock stays held until it
                // sends its own release message.
                wifiLockRequest.handler
                        .sendEmptyMessage(LocaleWifiManager.MSG_WIFI_TOKEN_DENIED);
                break;
            }
            case LocaleWifiManager.MSG_REQUEST_WIFI_ENABLED: {
                // arg1 is 1 for enable and 0 for disable, as set by requestWifiEnabled.
                final Boolean enabled = (msg.arg1 != 0);
                final WakeLockHolder client = (WakeLockHolder) msg.obj;

                try {
                    // If the state at the first lock was unknown, previousWifiState is null and
                    // the request is not stored.
                    if (hasWifiLocks()) {
                    	// Remember the request and apply it once all locks are released
                    	if(null != this.previousWifiState) {
                    		if(false == this.previousWifiState.equals(enabled)) {
                                this.previousWifiState = enabled;
                    		}
                    	}
                    }
                    else {
                        // With no locks held the request is applied now, calling setWifiEnabled
                        // only when the current state differs. For example, an enable request
                        // during DISABLING turns Wi-Fi on, while an enable request during ENABLED
                        // does nothing.
                        switch (this.wifiManager.getWifiState()) {
                            case WifiManager.WIFI_STATE_DISABLED:
                            case WifiManager.WIFI_STATE_DISABLING:
                            case WifiManager.WIFI_STATE_UNKNOWN: {
                                
                                if(true == enabled) {
                                    this.wifiManager.setWifiEnabled(true);
                                }
                            }
                            break;
                            case WifiManager.WIFI_STATE_ENABLED:
                            case WifiManager.WIFI_STATE_ENABLING: {
                                if(false == enabled) {
                                    this.wifiManager.setWifiEnabled(false);
                                }
                            }
                            break;
                        }
                    }

                } finally {
                    // Releasing in finally frees the wake lock taken by requestWifiEnabled even if
                    // a Wi-Fi call throws.
                    client.release();
                }

                break;
            }
            default:
                break;
        }

        // Returning true for every message, including unknown ones, stops Handler from passing
        // them to its own handleMessage.
        return true;
    }

    /**
     * @return Returns {@code true} if there are Wi-Fi locks currently held.
     */
    /* default */final boolean hasWifiLocks() {
        // The receiver also reads this to decide whether to turn Wi-Fi back on.
        return !this.wifiLocks.isEmpty();
    }
}
