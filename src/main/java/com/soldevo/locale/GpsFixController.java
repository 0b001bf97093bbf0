package com.soldevo.locale;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

/**
 * This controller turns on the GPS and uses satellite counts to determine when the GPS attempt
 * should time out.
 * <p>
 * When the device is charging, the attempt starts with a 25 second timeout, which is reset to 20
 * seconds as the first, second and third satellites appear and to 70 seconds once 4 satellites are
 * seen.
 * </p>
 * <p>
 * When the device is not charging, the attempt starts with a 70 second timeout, which is reset to 70
 * seconds once 4 satellites are seen.
 * </p>
 */
final class GpsFixController {
    /**
     * Timeout messages run on this thread, separate from the GPS handler's thread. All controllers
     * share it.
     */
    private static final HandlerThread handlerThread = LocaleHelper.createHandlerThread(
            GpsFixController.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Whether or not the location updates have started.
     */
    boolean started;

    /**
     * The system clock time that the collection started at.
     */
    long startTime;

    /**
     * This is the system location manager.
     */
    final LocationManager locationManager;

    /**
     * The controller is supposed to be thread safe, so this lock is used for synchronization.
     */
    final Object lock;

    /**
     * This is a helper for battery operations.
     */
    private final BatteryState connectivityHelper;

    /**
     * This handle is used to process events asynchronously.
     */
    protected final Handler timeoutHandler;

    /**
     * This is the GPS status listener that is used as a timeout heuristic.
     */
    private GpsStatusListenerBase statusListener;

    /**
     * Creates a new GPS Lock controller.
     * 
     * @param context The calling context.
     * @param callback The callback that will be notified of events.
     */
    public GpsFixController(final Context context, final TimeoutListener callback) {
        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null"); //$NON-NLS-1$
        }

        // This lock guards started, startTime and statusListener. TimeoutHandler and the status
        // listeners take the same lock.
        lock = new Object[] {
        };
        started = false;
        statusListener = null;
        locationManager = (LocationManager) LocaleHelper.getAppContext(context).getSystemService(
                Context.LOCATION_SERVICE);
        connectivityHelper = new BatteryState(context);
        this.timeoutHandler = new TimeoutHandler(this, handlerThread.getLooper(), callback);
    }

    /**
     * Starts collecting GPS.
     */
    public void start() {
        synchronized (lock) {
            // A second start before stop does nothing.
            if (!started) {
                started = true;
                // Battery state is refreshed on every start, because charging decides the timeout
                // schedule.
                connectivityHelper.update();
                startTime = SystemClock.elapsedRealtime();

                // When charging, the attempt begins with 25 s and the status listener adjusts the
                // deadline as satellites appear. Otherwise it begins with 70 s.
                if (!connectivityHelper.isDischarging()) {
                    statusListener = new ProgressiveSatelliteListener(this);

                    timeoutHandler.sendEmptyMessageDelayed(TimeoutHandler.MESSAGE_TIMEOUT,
                            25000);
                } else {
                    timeoutHandler.sendEmptyMessageDelayed(TimeoutHandler.MESSAGE_TIMEOUT,
                            70000);
                    statusListener = new FourSatelliteStatusListener(this);

                }
                // The listener is registered after the first timeout is queued, so each reset it
                // makes replaces a message that already exists.
                locationManager.addGpsStatusListener(statusListener);
            }
        }
    }

    /**
     * Stops collecting GPS.
     */
    public void stop() {
        synchronized (lock) {
            // Stop is idempotent. The listener is deactivated under the lock so no later status
            // event can requeue a timeout.
            if (started) {
                started = false;
                statusListener.deactivate();
                locationManager.removeGpsStatusListener(statusListener);
                statusListener = null;
                // The pending timeout is removed so a stopped attempt does not report a timeout
                // later.
                timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
            }
        }
    }
}
