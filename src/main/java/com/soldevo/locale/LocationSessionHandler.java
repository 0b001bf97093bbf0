package com.soldevo.locale;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * This class is the base handler for an ongoing location session.
 */
class LocationSessionHandler extends Handler {
    /**
     * Message ID indicating the general location subsystem should be stopped.
     */
    static final int MESSAGE_STOP = 11;

    /**
     * Message ID indicating the general location subsystem should start asynchronous collection.
     */
    static final int MESSAGE_ASYNC_START = 13;

    /**
     * Message ID indicating the general location subsystem should stop asynchronous collection.
     */
    static final int MESSAGE_ASYNC_STOP = 14;

    /**
     * Message ID indicating the general location subsystem should be started.
     */
    static final int MESSAGE_START = 10;

    /**
     * This is the callback that handles delivery of locations.
     */
    final LocationCallback callback;

    /**
     * Maintains a wake lock to retain CPU use.
     */
    private final AnalyticsSession wakeLock;

    /**
     * Maintains debugging settings.
     */
    final AppContainer settings;

    /**
     * This is the Android wifi manager.
     */
    private final WifiManager wifiManager;

    /**
     * Managed a session with the location collectors.
     */
    private final ScanController locationCollector;

    /**
     * This indicates the active session that keeps track of data sources during collection.
     */
    final LocationProviders sessionTracker;

    /**
     * The context.
     */
    final Context context;

    /**
     * Whether or not data collection has started.
     */
    private boolean started;

    /**
     * Whether or not async data collection has started.
     */
    private boolean asyncStarted;

    /**
     * Whether or not the location collector has been started.
     */
    boolean collectorStarted = false;

    /**
     * Whether or not GPS and Wi-Fi data is disallowed to be collected.
     */
    final boolean wifiDisallowed;

    /**
     * Contains the current active collection session.
     */
    LocationDispatcher wifiSession;

    /**
     * Contains the current active collection session.
     */
    SessionSignals gpsSession;

    /**
     * Constructor for the handler.
     * 
     * @param looper The looper for the handler.
     * @param context The current context.
     * @param requestedAccuracy The minimum accuracy for a location that should be returned.
     * @param callback The callback where results are delivered.
     * 
     */
    public LocationSessionHandler(final Looper looper, final Context context,
            final int requestedAccuracy, final LocationCallback callback) {
        super(looper);
        this.wifiSession = null;
        this.gpsSession = null;
        this.context = context;
        this.callback = callback;
        this.settings = LocaleApplication.getCache(this.context);
        this.started = false;
        this.asyncStarted = false;
        this.wakeLock = new AnalyticsSession(context, LocationSessionHandler.class.getName(), true);

        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        this.locationCollector = new ScanController(context, LocationSessionHandler.class.getName());

        // Accuracies below 2000 m allow Wi-Fi and GPS. A value of exactly 2000 or more disallows
        // them.
        if (requestedAccuracy < 2000) {
            String.format("Allowing use of Wi-Fi and GPS, as requested accuracy %d is less than %d", //$NON-NLS-1$
                    Integer.valueOf(requestedAccuracy), Integer.valueOf(2000));
            wifiDisallowed = false;
        } else {
            String.format("Disallowing use of Wi-Fi and GPS, as requested accuracy %d is greater than %d", //$NON-NLS-1$
                    Integer.valueOf(requestedAccuracy), Integer.valueOf(2000));
            wifiDisallowed = true;
        }

        // The tracker is created once per handler and reused by every session.
        this.sessionTracker = new LocationProviders(this.context);
    }

    /**
     * Stops the location collection session hosted by this class.
     */
    final void stop() {
        // Does nothing unless a session has started, so the wake lock is released once for each
        // acquire in MESSAGE_START.
        if (started) {
            if (null != wifiSession) {

                // Every managed provider in every group is stopped, since any of them may have
                // been started.
                for (final List providers : wifiSession.providerGroups) {
                    for (final Object providerObj : providers) {

                        final LocationProvider provider = (LocationProvider) providerObj;
                        if (provider instanceof ManagedLocationProvider) {
                            ((ManagedLocationProvider) provider).stop();
                        }
                    }
                }
            }

            // The collector is stopped only if this session started it.
            if (collectorStarted) {
                gpsSession = null;
                locationCollector.stop();
                collectorStarted = false;
            }
            started = false;
            wifiSession = null;
            wakeLock.release();
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_START:
                try {
                    // A start received during a session is ignored, but the finally block still
                    // releases the caller's wake lock.
                    if (!started) {
                        started = true;
                        wakeLock.acquire();
                        // The collector is used whenever Wi-Fi and GPS are allowed, or when they
                        // are disallowed but Wi-Fi is on. Only with both disallowed and Wi-Fi off
                        // are locations dispatched directly.
                        if (!wifiDisallowed || wifiManager.isWifiEnabled()) {
                            gpsSession = new SessionSignals(this);
                            locationCollector.start(gpsSession);
                            collectorStarted = true;
                        } else {
                            wifiSession = new LocationDispatcher(context, this, callback,
                                    sessionTracker, settings);
                            wifiSession.processLocations();
                        }
                    }

                } finally {
                    // This releases the lock acquired in LocationFinder.start. The finally block
                    // releases it even if starting throws.
                    final AnalyticsSession session = (AnalyticsSession) msg.obj;
                    session.release();
                }

                break;
            case MESSAGE_STOP:
                stop();

                break;
            case MESSAGE_ASYNC_START:
                // Async start and stop must alternate. A repeat throws out of handleMessage on the
                // handler thread.
                if (asyncStarted) {
                    throw new IllegalStateException("Asynchronous updates are already started"); //$NON-NLS-1$
                } else {
                    asyncStarted = true;
                }

                break;
            case MESSAGE_ASYNC_STOP:
                if (asyncStarted) {
                    asyncStarted = false;
                } else {
                    throw new IllegalStateException("Asynchronous updates are already stopped"); //$NON-NLS-1$
                }

                break;
            default:
                // Any other message id is a programming error.
                throw new RuntimeException(String.format("Received unknown message %s", //$NON-NLS-1$
                        msg.toString()));
        }
    }
}
