package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Handler implementation that controls GPS behavior.
 * </p>
 * <p>
 * Effectively, this is a private class encapsulated by {@link GpsLocationProvider}.
 * </p>
 */
final class GpsLocationHandler extends Handler {

    /**
     * Message for stopping the GPS.
     */
    public static final int MESSAGE_STOP = 11;

    /**
     * This message is sent when the GPS fix attempt has timed out.
     */
    public static final int MESSAGE_FIX_TIMEOUT = 1000;

    /**
     * This message is sent to begin GPS.
     */
    public static final int MESSAGE_START = 10;

    /**
     * This message is sent to start GPS "piggy-back" mode.
     */
    public static final int MESSAGE_ASYNC_START = 13;

    /**
     * This message is sent to stop GPS "piggy-back" mode.
     */
    public static final int MESSAGE_ASYNC_STOP = 14;

    /**
     * The system clock time that the collection started at.
     */
    long startTime;

    /**
     * The system location manager.
     */
    private final LocationManager locationManager;

    /**
     * This callback receives GPS status updates.
     */
    SatelliteCountListener gpsStatusListener;

    /**
     * This callback receives passive GPS location updates.
     */
    private PassiveLocationListener passiveListener;

    /**
     * This callback receives passive GPS status updates.
     */
    SatelliteCountListener passiveStatusListener;

    /**
     * This callback receives GPS location updates.
     */
    private GpsLocationListener gpsListener;

    /**
     * A set of strings of the sources of the location. The set is immutable and has a single
     * element.
     */
    final Set providers;

    /**
     * This controls access to the GPS hardware.
     */
    private final GpsFixController gpsController;

    /**
     * Whether or not a GPS session is active.
     */
    private boolean gpsActive = false;

    /**
     * Whether or not a passive session is active.
     */
    private boolean passiveActive = false;

    /**
     * The callback to call when a location is received.
     */
    LocationCallback callback = null;

    /**
     * The timeout listener posts back into this handler, so a controller timeout is handled on the
     * same looper as start and stop.
     */
    public GpsLocationHandler(final Looper looper, final Context context) {
        super(looper);

        gpsController = new GpsFixController(context, new HandlerTimeoutListener(this));
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final Set providers2 = new HashSet();
        providers2.add(LocationManager.GPS_PROVIDER);
        // This is a single-element set that cannot be modified, shared by every fix this handler
        // builds.
        providers = Collections.unmodifiableSet(providers2);
    }

    /**
     * Removes the listener for GPS location updates.
     */
    void stopGps(final LocationFix fix) {
        // Guarded by gpsActive, so repeated stops, or a timeout that follows a delivered fix, do
        // nothing. The callback hears at most one onLocation per session.
        if (gpsActive) {
            gpsActive = false;
            gpsController.stop();

            // The flag is cleared before removal so the listener ignores any update already queued
            // on the looper.
            gpsListener.active = false;
            locationManager.removeUpdates(gpsListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
            gpsListener = null;
            gpsStatusListener = null;
            // A null fix comes from an explicit stop and ends the session silently. Timeouts and
            // provider loss pass a fix without a position, so the callback still learns the
            // session ended.
            if (fix != null) {
                callback.onLocation(fix);

            }
            // The callback is cleared last because onLocation above still needs it.
            callback = null;
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_STOP:
                stopGps(null);
                break;
            case MESSAGE_FIX_TIMEOUT:
                // A timed-out attempt reports a fix without a position, spanning from startTime to
                // now.
                final Location loc = null;

                stopGps(new LocationFix(loc, startTime, SystemClock.elapsedRealtime(),
                        LocationManager.GPS_PROVIDER, providers, 0, 0, 0));

                break;
            case MESSAGE_START:
                final LocationCallback callback = (LocationCallback) msg.obj;
                // A start received while a session is active is dropped, including its callback.
                if (!gpsActive) {
                    gpsActive = true;
                    this.callback = callback;
                    gpsListener = new GpsLocationListener(this);

                    gpsStatusListener = new SatelliteCountListener(locationManager);

                    // Recorded before the controller and listeners start, so every fix of this
                    // session is measured from this point.
                    startTime = SystemClock.elapsedRealtime();
                    // The controller arms the timeout before updates are requested, so an attempt
                    // that never produces a fix still ends.
                    gpsController.start();

                    locationManager.addGpsStatusListener(gpsStatusListener);
                    // A minimum time and distance of 0 request every fix. Fixes are delivered on
                    // this handler's looper, the same thread that processes these messages.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                            gpsListener, getLooper());

                }

                break;
            case MESSAGE_ASYNC_START:
                // Passive mode is tracked separately from gpsActive and can run alongside a GPS
                // session.
                if (!passiveActive) {
                    passiveActive = true;
                    passiveListener = new PassiveLocationListener(this);
                    passiveStatusListener = new SatelliteCountListener(locationManager);

                    SystemClock.elapsedRealtime();

                    locationManager.addGpsStatusListener(passiveStatusListener);
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                            passiveListener, getLooper());
                }
                break;
            case MESSAGE_ASYNC_STOP:
                if (passiveActive) {
                    passiveActive = false;

                    passiveListener.active = false;
                    locationManager.removeUpdates(passiveListener);
                    locationManager.removeGpsStatusListener(passiveStatusListener);

                    passiveListener = null;
                    passiveStatusListener = null;
                }
                break;
            default:
                // Any other message id is a programming error.
                throw new RuntimeException("Fell through switch statement"); //$NON-NLS-1$
        }
    }
}
