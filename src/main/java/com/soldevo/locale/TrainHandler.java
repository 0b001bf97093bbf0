/*
 * Runs the WiFi scan and location fix for the training screen as messages, with these codes: 0
 * starts a scan, 1 is a failed scan, 2 is scan results, 3 starts a location search and 4 is a
 * location fix. TrainSearchCallback and TrainLocationCallback post 1, 2 and 4 back here. While no
 * activity is attached, incoming messages are copied into a queue and replayed by attachActivity.
 * Once the activity holds a location and a non-empty list of scan results, the progress dialog (1)
 * is replaced by the input dialog (2).
 */
package com.soldevo.locale;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.soldevo.locale.ui.activities.LocationTrainActivity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Handler for the Wi-Fi and location scans of the location training screen
 * 
 */
public final class TrainHandler extends Handler {

	/**
	 * Null between clearActivity and attachActivity; during that gap messages are queued instead
	 * of handled.
	 */
	private LocationTrainActivity activity;

	/**
	 * Non-null only while a location search is running; case 4 clears it, so later fixes are
	 * ignored.
	 */
	private LocationFinder locationProvider = null;

	/**
	 * Non-null only while a scan is running; cases 1 and 2 clear it, so only the first outcome
	 * counts.
	 */
	private WifiScanner wifiScanner = null;

	private final LinkedList pendingMessages = new LinkedList();

	/**
	 * Queued messages are replayed in arrival order through handleMessage, now that activity is
	 * set.
	 */
	public void attachActivity(final LocationTrainActivity activity) {
		this.activity = activity;

		for (final Message msg : (LinkedList<Message>) pendingMessages) {
			handleMessage(msg);
		}
		// Cleared only after the replay; activity is set by then, so the replay adds nothing to
		// the list.
		pendingMessages.clear();
	}

	/**
	 * Stops both running searches and drops any queued messages 0, 1 and 2 still waiting in this
	 * handler's message queue.
	 */
	public void cancelRequests() {
		if (null != locationProvider) {
			locationProvider.stop();
			locationProvider = null;
		}

		if (null != wifiScanner) {
			wifiScanner.stop();
			wifiScanner = null;
		}

		this.removeMessages(1);
		this.removeMessages(2);
		this.removeMessages(0);
	}

	public void clearActivity() {
		activity = null;
	}

	@Override
    public void handleMessage(final Message msg)
    {
        // The message is copied because the framework recycles the original once handleMessage
        // returns.
        if (null == activity) {
            Message newMsg = Message.obtain();
            newMsg.what = msg.what;
            newMsg.arg1 = msg.arg1;
            newMsg.arg2 = msg.arg2;
            newMsg.obj = msg.obj;
            pendingMessages.add(newMsg);
        } else {

            switch (msg.what) {
                // Starts a scan only if none is running, so a repeated 0 does nothing.
                case 0: {
                    if (null == wifiScanner) {
                        wifiScanner = new WifiScanner(activity.getApplicationContext());
                        wifiScanner.start(new TrainSearchCallback(this));
                    }
                    
                    break;
                }

                // Scan failure swaps the progress dialog for dialog 5 and flags the error on the
                // activity.
                case 1: {
                    if (null != wifiScanner) {
                        activity.dismissDialog(1);
                        activity.showDialog(5);
                        LocationTrainActivity.setHadError(activity);
                        wifiScanner = null;
                    }
                    break;
                }

                // Results are stored even when empty; an empty list swaps the progress dialog for
                // dialog 3 and flags an error.
                case 2: {
                    if (null != wifiScanner) {
                        LocationTrainActivity.setScanResults(activity, (ArrayList) msg.obj);
                        if (LocationTrainActivity.getScanResults(activity).isEmpty()) {
                            activity.dismissDialog(1);
                            activity.showDialog(3);
                            LocationTrainActivity.setHadError(activity);
                        }
                        wifiScanner = null;
                    }
                    break;
                }

                case 3: {
                    if (null == locationProvider) {
                        // 250 m is passed to the LocationFinder as an int, Math.round giving 250.
                        final float floatSimilarWifiDistanceMeters = 250.0F;
                        final int similarWifiDistanceMeters = Math.round(floatSimilarWifiDistanceMeters);
                        locationProvider = new LocationFinder(
                                activity.getApplicationContext(),
                                similarWifiDistanceMeters,
                                new TrainLocationCallback(this));
                        locationProvider.start();
                    }
                    break;
                }

                case 4: {
                    if (null != locationProvider) {
                        final LocationFix fix = (LocationFix) msg.obj;
                        // A fix without a location falls back first to the last known location,
                        // then to the map's centre.
                        if (null == fix.getLocation()) {

                            final LocationFix lastKnownLocation = LocationFinder
                                    .getLastKnownLocation(activity.getApplicationContext());
                            if (null == lastKnownLocation) {
                                /* Default to the map's center */
                                final GeoPoint center = LocationTrainActivity.getMapView(activity).getMapCenter();
                                // The centre's microdegrees are divided by 1E6, so 37422006
                                // becomes 37.422006 degrees.
                                LocationTrainActivity.setLocation(activity, new Location(""));
                                LocationTrainActivity.getLocation(activity).setLatitude(
                                        (center.getLatitudeE6() / 1E6));
                                LocationTrainActivity.getLocation(activity).setLongitude(
                                        (center.getLongitudeE6() / 1E6));
                            } else {
                                LocationTrainActivity.setLocation(activity, new Location(""));
                                LocationTrainActivity.getLocation(activity).setLatitude(lastKnownLocation.getLocation().getLatitude());
                                LocationTrainActivity.getLocation(activity).setLongitude(lastKnownLocation.getLocation().getLongitude());
                            }
                        } else {
                            LocationTrainActivity.setLocation(activity, new Location(""));
                            LocationTrainActivity.getLocation(activity).setLatitude(
                                    fix.getLocation().getLatitude());
                            LocationTrainActivity.getLocation(activity).setLongitude(
                                    fix.getLocation().getLongitude());
                        }
                        locationProvider = null;
                    }
                    break;
                }
            }
            /* Show the input dialog once both a location and scan results are available */
            if (null != LocationTrainActivity.getLocation(activity) && null != LocationTrainActivity.getScanResults(activity)
                    && !LocationTrainActivity.getScanResults(activity).isEmpty()) {
                activity.dismissDialog(1);
                activity.showDialog(2);
            }

            // Only reached with an activity attached; queued messages do not reach the base class
            // until they are replayed.
            super.handleMessage(msg);
        }
    }
}
