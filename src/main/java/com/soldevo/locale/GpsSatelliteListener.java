package com.soldevo.locale;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Listening for GPS statuses.
 */
final class GpsSatelliteListener implements GpsStatus.Listener {
	/**
	 * The owning handler which wants to know about GPS satellites.
	 */
	private SkyhookLocationHandler owner;
	/**
	 * A cached, reusable GPS status.
	 */
	private GpsStatus gpsStatus;
	
	/**
	 * @param handler The owning handler which wants to know about GPS satellites.
	 */
	GpsSatelliteListener(final SkyhookLocationHandler handler) {
		owner = handler;
	}
	
	@Override
	public final void onGpsStatusChanged(final int event) {
		
		switch (event) {
		// Only satellite status events change the count. Other GPS events are ignored.
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// try not to allocate memory here
			gpsStatus = owner.locationManager.getGpsStatus(gpsStatus);
			
			// Counts every satellite reported, not only those used in a fix.
			int i = 0;
			for (final GpsSatellite sat : gpsStatus.getSatellites()) {
				i++;
			}
			
			// Replaces the count rather than adding to it. START resets it to 0.
			owner.satelliteCount.set(i);
			break;
		default:
			break;
		}
	}
}
