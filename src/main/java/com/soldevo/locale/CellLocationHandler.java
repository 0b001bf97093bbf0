/*
 * Turns the device's current cell location into a LocationFix on whatever thread owns the given
 * Looper. A request message carries a LocationCallback in its obj. The handler reads the serving
 * cell and the neighbouring cells from TelephonyManager, and converts a CDMA base station position
 * to degrees when it passes every range check. It then hands the fix to the callback on the same
 * thread. Every other outcome, including GSM cells, unknown cell types and a missing cell, still
 * produces a fix with a null location, so the callback is invoked once for each request.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles cell location requests on a background thread.
 */
final class CellLocationHandler extends Handler
{
    /**
     * The message's obj must be the LocationCallback to answer; handleMessage casts it without a
     * check.
     */
    static final int MESSAGE_REQUEST_LOCATION = 10;

    /**
     * Accepted but does nothing; requests already queued are still answered.
     */
    static final int MESSAGE_STOP = 11;

    /**
     * Used to gain access to the cell location.
     */
    private final TelephonyManager telephonyManager;

    /**
     * These bounds are used both to scale CDMA quarter-second units into degrees and to clamp the
     * result.
     */
    private static final double MAXIMUM_LATITUDE = 90;

    private static final double MAXIMUM_LONGITUDE = 180;

    private static final double MINIMUM_LATITUDE = -90;

    private static final double MINIMUM_LONGITUDE = -180;

    /**
     * Single-element unmodifiable set shared by every fix this handler builds.
     */
    private final Set<String> cellTypes;


    /**
     * Constructor.
     * 
     * @param looper cannot be {@code null}.
     * @param appContext must be the application context, not an Activity context. Cannot be {@code null}.
     */
    public CellLocationHandler(final Looper looper, final Context appContext)
    {
        // All messages, and so all TelephonyManager reads and callback calls, run on the thread of
        // this looper.
        super(looper);

        // Looked up once; the cell location itself is re-read on each request.
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        /*
         * We only ever return the cell location
         */
        final Set<String> set = new HashSet<String>();
        set.add("cell"); //$NON-NLS-1$
        cellTypes = Collections.unmodifiableSet(set);
    }

    @Override
    public void handleMessage(final Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_REQUEST_LOCATION:
            {
                // Throws ClassCastException if a sender puts anything other than a
                // LocationCallback in obj.
                final LocationCallback callback = (LocationCallback) msg.obj;

                final LocationFix location;

                // Both are read fresh per request; either may be null, which the count below and
                // the branches handle.
                final CellLocation cellLocation = telephonyManager.getCellLocation();
                final List<NeighboringCellInfo> neighboringCells = telephonyManager.getNeighboringCellInfo();

                // Counts neighbours plus the serving cell: three neighbours and a known cell give
                // 4, while null for both gives 0.
                final int cellsReported = (null == neighboringCells ? 0 : neighboringCells.size())
                        + (null == cellLocation ? 0 : 1);

                if (null == cellLocation)
                {
                    location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                            "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                }
                else if (cellLocation instanceof CdmaCellLocation)
                {
                    final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;

                    if (Integer.MAX_VALUE == cdmaCellLocation.getBaseStationLatitude()
                            || Integer.MAX_VALUE == cdmaCellLocation.getBaseStationLongitude())
                    {
                        /*
                         * Integer.MAX_VALUE is returned when the value is unknown
                         */
                        location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                                "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                    }
                    else if (Math.abs(cdmaCellLocation.getBaseStationLatitude()) > 60 * 60 * 24 * 15)
                    {
                        /*
                         * The latitude is measured in units of 0.25 seconds, so the maximum valid value is 60 * 60 * 24 * 15.
                         */
                        location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                                "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                    }
                    else if (Math.abs(cdmaCellLocation.getBaseStationLongitude()) > 60 * 60 * 24 * 30)
                    {
                        /*
                         * The longitude is measured in units of 0.25 seconds, so the maximum valid value is 60 * 60 * 24 * 30.
                         */
                        location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                                "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                    }
                    else
                    {
                        /*
                         * Lat/Lon values are treated as invalid at zero.
                         */
                        if (cdmaCellLocation.getBaseStationLatitude() == 0 || cdmaCellLocation.getBaseStationLongitude() == 0)
                        {
                            location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                                    "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                        }
                        else
                        {
                            final Location baseStationLocation = new Location("cell"); //$NON-NLS-1$

                            // Scales quarter-seconds to degrees: a raw latitude of 648000 gives 90
                            // * 648000 / 1296000 = 45.0, and the bound 1296000 itself gives
                            // exactly 90.
                            final double latitude = (MAXIMUM_LATITUDE * cdmaCellLocation.getBaseStationLatitude()) / (60 * 60 * 24 * 15);
                            // A raw longitude of -1296000 gives 180 * -1296000 / 2592000 = -90.0.
                            final double longitude = (MAXIMUM_LONGITUDE * cdmaCellLocation.getBaseStationLongitude()) / (60 * 60 * 24 * 30);
                            // Clamping keeps the values passed to the setters within [-90, 90] and
                            // [-180, 180] regardless of the scaled result.
                            baseStationLocation.setLatitude(Math.max(MINIMUM_LATITUDE, Math.min(MAXIMUM_LATITUDE, latitude)));
                            baseStationLocation.setLongitude(Math.max(MINIMUM_LONGITUDE, Math.min(MAXIMUM_LONGITUDE, longitude)));

                            /*
                             * The accuracy is set to 4 km.
                             */
                            baseStationLocation.setAccuracy(4000);

                            // This is the only branch that yields a non-null location; the fix
                            // still carries the count of cells seen.
                            location = new LocationFix(baseStationLocation, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                                    "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                        }
                    }
                }
                else if (cellLocation instanceof GsmCellLocation)
                {
                    /*
                     * A GsmCellLocation does not convert to a Location, so no location is returned here.
                     */
                    location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                            "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                }
                else
                {
                    // Any other CellLocation subclass is reported as a fix without a position.
                    location = new LocationFix(null, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime(),
                            "cell", cellTypes, cellsReported, -1, -1); //$NON-NLS-1$
                }

                // Called on the handler's thread exactly once per request, whichever branch ran.
                callback.onLocation(location);
                break;
            }
            case MESSAGE_STOP:
            // Message code 12 is handled like a stop and ignored.
            case 12:
                /*
                 * Nothing to stop.
                 */
                break;
            default:
            {
                // Any other message code crashes the handler's thread.
                throw new RuntimeException("Fell through switch statement"); //$NON-NLS-1$
            }
        }
    }
}
