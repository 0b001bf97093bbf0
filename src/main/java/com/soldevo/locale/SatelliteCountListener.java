package com.soldevo.locale;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a helper class that listens in on GPS status events and keeps track of how many satellites
 * are reported.
 */
final class SatelliteCountListener implements GpsStatus.Listener {
    
    /**
     * The count is atomic so it can be read from other callbacks without a lock. It is 0 until the
     * first satellite status arrives.
     */
    private final AtomicInteger satelliteCount;
    
    private final LocationManager locationManager;
    
    private GpsStatus gpsStatus;
    
    public SatelliteCountListener(final LocationManager locationManager) {
        this.satelliteCount = new AtomicInteger(0);
        
        this.locationManager = locationManager;
    }
    
    /**
     * Gets the number of satellites from the last status event.
     * 
     * @return number of satellites from the last status event.
     */
    public int getSatelliteCount() {
        return satelliteCount.get();
    }
    
    /*
     * {@inheritDoc}
     */
    @Override
    public void onGpsStatusChanged(final int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Passing the previous status lets the location manager refill that object instead
                // of creating a new one on each event.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                
                int count = 0;
                // Every satellite reported is counted, not only those used in a fix.
                for (@SuppressWarnings({ "unused", "UnusedAssignment" }) GpsSatellite sat : gpsStatus.getSatellites()) {
                    count += 1;
                }
                
                Object[] args = {
                    count
                }; //$NON-NLS-1$
                // Other events leave the last count unchanged.
                satelliteCount.set(count);
                break;
            default:
                break;
        }
    }
}
