/*
 * Reacts to a pick from the list of scanned access points during training. It records the picked
 * scan result on the activity. It then looks the access point up by MAC in the WiFi content
 * provider and places a map pin at the stored position, or at the activity's current location when
 * there is no match. The pin goes into the activity's pin overlay, which is focused, added to the
 * map and redrawn.
 */
package com.soldevo.locale;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import com.google.android.maps.GeoPoint;
import com.soldevo.locale.ui.activities.LocationTrainActivity;

/**
 * Listener for clicking on one of the access points during training
 */
public final class TrainAccessPointClickListener implements DialogInterface.OnClickListener
{

    private LocationTrainActivity activity;

    public TrainAccessPointClickListener(final LocationTrainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // which is the position in the activity's scan result list that the dialog shows.
        LocationTrainActivity.setPickedResult(activity, (ScanResult) LocationTrainActivity.getScanResults(activity).get(which));

        LocationItem item = null;
        Cursor extrasCursor = null;
        try {

            // One row per access point is expected; the BSSID is passed as a selection argument to
            // match the mac column.
            extrasCursor = activity
                    .getContentResolver()
                    .query(WifiUris.CONTENT_URI,
                            new String[] {
                                    "latitude", "longitude", "mac"
                            },
                            String.format("%s = ?", "mac"), new String[] // on
                                                                         // UI
                                                                         // thread
                            {
                                LocationTrainActivity.getPickedResult(activity).BSSID
                            }, null);

            // A stored row gives coordinates read directly as integers for the GeoPoint, so they
            // are in microdegrees already.
            if (extrasCursor.moveToFirst()) {
                item = new LocationItem(
                        new GeoPoint(
                                extrasCursor.getInt(extrasCursor
                                        .getColumnIndexOrThrow("latitude")),
                                extrasCursor.getInt(extrasCursor
                                        .getColumnIndexOrThrow("longitude"))),
                        0,
                        0,
                        LocationTrainActivity.getPickedResult(activity).SSID);
            } else {
                // With no stored row, the current location in degrees is scaled to microdegrees,
                // so 48.1371 becomes 48137100.
                item = new LocationItem(
                        new GeoPoint((int) Math.round(LocationTrainActivity.getLocation(activity).getLatitude() * 1E6),
                                (int) Math.round(LocationTrainActivity.getLocation(activity).getLongitude() * 1E6)),
                        0, 0,
                        LocationTrainActivity.getPickedResult(activity).SSID);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (null != extrasCursor) {
             // on UI thread
                extrasCursor.close();
            }
        }
        LocationTrainActivity.getPinOverlay(activity).setItem(item);

        LocationTrainActivity.getPinOverlay(activity).setFocus(item);

        LocationTrainActivity.getMapView(activity).getOverlays().add(LocationTrainActivity.getPinOverlay(activity));
        // invalidate makes the map draw the new pin and focus.
        LocationTrainActivity.getMapView(activity).invalidate();
    }
}
