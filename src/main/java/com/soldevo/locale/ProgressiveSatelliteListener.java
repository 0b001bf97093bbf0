/*
 * Watches GPS satellite status on the path GpsFixController takes when the battery is not
 * discharging, where the attempt begins with a 25-second timeout. As the reported count first
 * passes one, two and three satellites, the controller's single timeout message is re-armed to 20
 * seconds, and at four or more it is re-armed to 70 seconds. Events are handled under the
 * controller's lock and are dropped after deactivate, which keeps them from racing with the
 * controller's stop.
 */
package com.soldevo.locale;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.SystemClock;

/**
 * GPS Status listener that gradually relaxes timeouts when the device is charging.
 */
final class ProgressiveSatelliteListener extends GpsStatusListenerBase {
    private GpsFixController fixController;
    private GpsStatus gpsStatus;
    /**
     * Each flag latches one threshold, so each reset happens at most once for this listener, even
     * if the count later drops and rises again.
     */
    private boolean reached4;
    private boolean reached3;
    private boolean reached2;
    private boolean reached1;

    ProgressiveSatelliteListener(final GpsFixController controller) {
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

                        // The checks are independent rather than else-if, so one event can cross
                        // several thresholds; for example, started at 0 s, one satellite at 10 s
                        // moves the end to 30 s, two at 15 s to 35 s, and five at 20 s trips the
                        // three- and four-satellite checks, ending at 90 s.
                        if (count > 0 && !reached1) {
                            reached1 = true;
                            args = new Object[] {
                                20000
                            };

                            fixController.timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
                            fixController.timeoutHandler.sendEmptyMessageDelayed(
                                    TimeoutHandler.MESSAGE_TIMEOUT, 20000);
                        }
                        if (count > 1 && !reached2) {
                            reached2 = true;
                            args = new Object[] {
                                20000
                            };

                            fixController.timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
                            fixController.timeoutHandler.sendEmptyMessageDelayed(
                                    TimeoutHandler.MESSAGE_TIMEOUT, 20000);
                        }
                        if (count > 2 && !reached3) {
                            reached3 = true;
                            args = new Object[] {
                                20000
                            };

                            fixController.timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
                            fixController.timeoutHandler.sendEmptyMessageDelayed(
                                    TimeoutHandler.MESSAGE_TIMEOUT, 20000);
                        }
                        // This check comes last so that when one event crosses several thresholds
                        // the 70-second value is the one left queued; a jump straight from zero to
                        // four satellites still ends with 70 s.
                        if (count >= 4 && !reached4) {
                            reached4 = true;
                            args = new Object[] {
                                70000
                            };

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
