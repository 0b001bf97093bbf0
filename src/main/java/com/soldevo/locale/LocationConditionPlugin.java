/*
 * Turns WPS geofence crossings and one initial location fix into an inside or outside flag for
 * each location condition. The flags are kept in fenceStates, which LocationConditionPluginState
 * reads. onRequery must run first: it creates WPS, registers it, starts the tracker, builds an
 * enter fence and a leave fence for every condition, and starts periodic updates. onIntentReceived
 * then uses what the two callbacks have queued. stopListening cancels the fences, aborts WPS and
 * drops every field that onRequery set.
 */
package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.skyhookwireless.wps.WPS;
import com.skyhookwireless.wps.WPSAuthentication;
import com.skyhookwireless.wps.WPSGeoFence;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSStreetAddressLookup;
import com.soldevo.locale.ui.activities.LocationConditionActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Location condition plug-in, backed by Skyhook WPS geofences and periodic location updates.
 */
public final class LocationConditionPlugin extends ConditionPlugin {
	/**
	 * Created lazily under the class lock. Once it exists, later getInstance calls return it
	 * whatever package name they pass.
	 */
	private static LocationConditionPlugin instance = null;
	private WPS wps = null;
	private SkyhookTracker locationSource = null;
	private PeriodicLocationCallback periodicCallback = null;
	private GeoFenceCollector geoFenceCallback = null;
	/**
	 * Set when the first fix with a positive HPE is applied. onRequery resets it, so each new set
	 * of conditions gets one initial position check.
	 */
	private boolean locationFixed = false;
	/**
	 * These two maps lead from the fence objects handed back to the collector to the condition
	 * each fence was built for.
	 */
	private HashMap enterFences = null;
	private HashMap leaveFences = null;
	/**
	 * Package-private because LocationConditionPluginState.getConditionResult reads it.
	 */
	HashMap fenceStates = null;

	private LocationConditionPlugin(final String packageName) {
		super(packageName, LocationConditionActivity.class.getName());
	}

	/**
	 * Gets a singleton instance of this class.
	 *
	 * @param packageName The package name of the condition plug-in.
	 * @return A singleton instance of this class.
	 */
	public static synchronized LocationConditionPlugin getInstance(final String packageName) {
		if (null == instance) {
			instance = new LocationConditionPlugin(packageName);
		}

		return instance;
	}

	@Override
	public final void onIntentReceived(final Context context, final Intent intent) {
		LocaleHelper.getAppContext(context);

		// Until a good fix has been applied, each intent takes whatever periodic location arrived
		// since the last one. takeLocation clears the slot, so null means nothing new.
		if(!locationFixed) {
			final WPSLocation location = periodicCallback.takeLocation();
			if(location != null) {
				final Location androidLocation = new Location("xps");
				androidLocation.setLatitude(location.getLatitude());
				androidLocation.setLongitude(location.getLongitude());
				androidLocation.setBearing((float)location.getBearing());
				// A speed of exactly -1.0 is not copied, so the Android Location has no speed.
				if(Double.compare(location.getSpeed(), -1.0) != 0) {
					androidLocation.setSpeed((float)location.getSpeed());
				}

				androidLocation.setTime(location.getTime());
				// Only a fix with a positive horizontal error counts. A fix without HPE, or with
				// zero, is dropped, and locationFixed stays false so the next update gets a try.
				if(location.hasHPE() && location.getHPE() > 0) {
					locationFixed = true;
					// After this, the callback neither stores later updates nor broadcasts for
					// them.
					periodicCallback.stopAccepting();
					androidLocation.setAccuracy(location.getHPE());

					final Set providers = new HashSet();
					providers.add("xps");
					final LocationFix currentFix =
							new LocationFix(
									androidLocation,
									SystemClock.elapsedRealtime(),
									SystemClock.elapsedRealtime(),
									"xps",
									providers,
									location.getNCell(),
									location.getNAP(),
									0);
					// Marks each condition whose target holds the fix as inside. Conditions
					// outside keep the false set in onRequery.
					for(Iterator i = enterFences.values().iterator(); i.hasNext();) {
						final LocationConditionPluginState locationCondition = (LocationConditionPluginState)i.next();
						if(LocaleHelper.isWithinTarget(locationCondition.location, currentFix.getLocation())) {
							fenceStates.put(locationCondition, Boolean.TRUE);
						}
					}

				}
			}
		}


		// Fence events come after the initial fix and in arrival order, so a later leave in the
		// same batch overrides an earlier enter.
		for (final Iterator i = geoFenceCallback.drainFences().iterator(); i.hasNext();) {
			final WPSGeoFence fence = (WPSGeoFence)i.next();
			switch(fence.getType()) {
			case WPS_GEOFENCE_LEAVE:
				fenceStates.put(leaveFences.get(fence), Boolean.FALSE);
				break;
			case WPS_GEOFENCE_ENTER:
				fenceStates.put(enterFences.get(fence), Boolean.TRUE);
				break;
			default:
				break; /* Don't care - we only subscribe to enter and leave*/
			}
		}

		if (null != intent
				&& !intent.getBooleanExtra("com.soldevo.locale.conditions.location.extra.FORCE_LOCATION_UPDATE", false)) {
			intent.getBooleanExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", false);
		}
	}

	@Override
	public final void onRequery(final Context context, final List statesSet) {
		final Context appContext = LocaleHelper.getAppContext(context);

		SkyhookLocationProvider.updateDebugLogConfig(appContext);

		// The same auth object goes to both registerUser and getPeriodicLocation.
		final WPSAuthentication auth = new WPSAuthentication("WPS_USERNAME_PLACEHOLDER", "WPS_REALM_PLACEHOLDER");

		wps = new WPS(appContext);

		wps.registerUser(auth, null, new SkyhookRegistrationCallback());

		locationSource = new SkyhookTracker(appContext, wps);
		locationSource.start();

		periodicCallback = new PeriodicLocationCallback(appContext);
		geoFenceCallback = new GeoFenceCollector(appContext);

		// All three maps are rebuilt for the new condition list, so no flag carries over from an
		// earlier set.
		fenceStates = new HashMap();
		enterFences = new HashMap();
		leaveFences = new HashMap();
		// Every element must be a LocationConditionPluginState, or the cast throws
		// ClassCastException.
		for(Iterator i = statesSet.iterator(); i.hasNext();) {
			final LocationConditionPluginState condition = (LocationConditionPluginState)i.next();
			// Every condition starts as outside. Conditions compare by location, so two with the
			// same location share one flag.
			fenceStates.put(condition, Boolean.FALSE);
			// The radius already carries LocationConditionPluginState's 1.4 factor and is rounded to a whole
			// number; each condition gets one enter fence and one leave fence.
			enterFences.put(new WPSGeoFence(condition.location.getLatitude(), condition.location.getLongitude(), Math
					.round(condition.location.getRadius()), WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 600000L), condition);
			// The long argument of 600000 ms equals ten minutes (10 × 60 × 1000).
			leaveFences.put(new WPSGeoFence(condition.location.getLatitude(), condition.location.getLongitude(), Math
					.round(condition.location.getRadius()), WPSGeoFence.Type.WPS_GEOFENCE_LEAVE, 600000L), condition);
		}

		// Every enter fence and every leave fence goes to the one collector, so all crossings
		// share one queue.
		for(Iterator i = enterFences.keySet().iterator(); i.hasNext();) {
			final WPSGeoFence fence = (WPSGeoFence)i.next();
			wps.setGeoFence(fence, geoFenceCallback);
		}
		for(Iterator i = leaveFences.keySet().iterator(); i.hasNext();) {
			final WPSGeoFence fence = (WPSGeoFence)i.next();
			wps.setGeoFence(fence, geoFenceCallback);
		}

		locationFixed = false;

		// The interval argument is 604800000 ms, which is seven days (7 × 24 × 3600 × 1000).
		wps.getPeriodicLocation(
				auth,
				WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP,
				(long)604800000,
				0,
				periodicCallback);
	}

	@Override
	public final ConditionState createState(final Bundle bundle) {
		return new LocationConditionPluginState(this, bundle);
	}

	@Override
	public final boolean isSupported(final Context context) {
		// Checks run in order: config override, INTERNET permission, TV feature, emulator, and
		// then location or Wi-Fi hardware.
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

		// When the cached config holds this boolean, its value alone decides, and none of the
		// device checks below run.
		if (config.hasBoolean("N1JRX7O7LSS5ef8UnIOdYEnDx")) { //$NON-NLS-1$
			final boolean isEnabled = config.getBoolean("N1JRX7O7LSS5ef8UnIOdYEnDx", true); //$NON-NLS-1$

			final Object formatArgs[] = new Object[] { isEnabled };

			return isEnabled;
		}

		if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.INTERNET,
				context.getPackageName())) {
			final Object formatArgs[] = new Object[] { Manifest.permission.INTERNET };
			return false;
		}

		if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			return false;
		}

		// Emulators skip the hardware checks and go straight to the base class.
		if (PluginUtils.isGenericEmulatorDevice(context)) {
			return super.isSupported(context);
		}

		// Either feature is enough. A Wi-Fi device without FEATURE_LOCATION, for example, still
		// reaches the base check.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) || context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI)) {
			return super.isSupported(context);
		}

		final Object formatArgs[] = new Object[] { PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_WIFI };

		return false;
	}

	@Override
	public final void stopListening(final Context context) {
		LocaleHelper.getAppContext(context);

		// Cancels the fences and aborts WPS before the references are dropped. onIntentReceived
		// uses these fields, so it needs another onRequery after this.
		wps.cancelAllGeoFences();
		wps.abort();
		wps = null;
		enterFences = null;
		leaveFences = null;
		fenceStates = null;
		geoFenceCallback = null;
		periodicCallback = null;
		locationSource = null;
	}
}
