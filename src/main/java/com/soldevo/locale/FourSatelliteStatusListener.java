/*
 * Watches GPS satellite status on the path GpsFixController takes when the battery is discharging.
 * The first time four or more satellites are reported, it replaces the pending timeout with a
 * fresh 70-second one. Each event is handled under the controller's lock and is ignored once
 * deactivate has cleared the inherited active flag, so a status event cannot re-arm the timer
 * after the controller has stopped.
 */
package com.soldevo.locale;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.SystemClock;

/**
 * GPS Status listener used when the device is not charging. It extends the timeout once 4
 * satellites are seen.
 */
final class FourSatelliteStatusListener extends GpsStatusListenerBase {
    private GpsFixController fixController;
    private GpsStatus gpsStatus;
    /**
     * Latches after the first extension, so later events with four or more satellites leave the
     * running timer alone.
     */
    private boolean fourSatsReached;

    FourSatelliteStatusListener(final GpsFixController controller) {
        super(controller);

        this.gpsStatus = null;
        this.fixController = controller;
    }

    @Override
    public void onGpsStatusChanged(final int event) {
        synchronized (fixController.lock) {
            if (active) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // Passing the previous GpsStatus lets the location manager refill it
                        // rather than build a new one each event; the first call passes null.
                        gpsStatus = fixController.locationManager.getGpsStatus(gpsStatus);

                        int count = 0;
                        for (@SuppressWarnings({
                                "unused", "UnusedAssignment"
                        })
                        GpsSatellite sat : gpsStatus.getSatellites()) {
                            count += 1;
                        }

                        Object[] args = {
                                count,
                                Math.round((float) (SystemClock.elapsedRealtime() - fixController.startTime) / 1000.0f)
                        };

                        if (count >= 4 && !fourSatsReached) {
                            fourSatsReached = true;
                            args = new Object[] {
                                70000
                            };

                            // The old timeout must be removed before re-sending, or it would still
                            // fire on schedule; for example, started at 0 s with 70 s and four
                            // satellites seen at 30 s, the attempt now ends at 100 s.
                            fixController.timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
                            fixController.timeoutHandler.sendEmptyMessageDelayed(
                                    TimeoutHandler.MESSAGE_TIMEOUT, 70000);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
