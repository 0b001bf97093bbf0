/*
 * Runs the single location condition plugin. onRequery builds the tracking state and registers
 * system monitors; onIntentReceived folds new fixes into that state and decides when to query
 * again; stopListening tears it all down so onRequery can run once more. Fixes arrive through a
 * LocationContinuationCallback, and the newest four are kept in a set ordered by timestamp. The
 * best position feeds a LocationTargetTracker and a LocationPredictor, and the predictor's requery
 * period decides when the next fix is requested. checkBundle validates a condition's settings, and
 * isSupported decides whether the device can run the condition at all.
 */
package com.soldevo.locale;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.ui.activities.LocationConditionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public final class LocationCondition extends ConditionPlugin {

    
    /**
     * The one shared plugin; every caller of getInstance gets this object.
     */
    private static LocationCondition instance = null;

    
    private LocationFinder locationUpdater = null;

    
    /**
     * Shared with the LocationFinder; onIntentReceived reads its newest fixes from it and writes
     * its provider switches before each query.
     */
    private LocationContinuationCallback locationCallback = null;

    
    private ReceiverRegistrar screenMonitor = null;

    
    private ReceiverRegistrar powerMonitor = null;

    
    private ReceiverRegistrar airplaneModeMonitor = null;

    
    private ReceiverRegistrar tetheringMonitor = null;

    
    private ReceiverRegistrar connectivityMonitor = null;

    
    private ReceiverRegistrar cellListener = null;

    
    /**
     * elapsedRealtime of the last onIntentReceived call, also passed as the timestamp to the
     * tracker and the predictor.
     */
    long lastUpdateTime = 0L;

    
    /**
     * False until onIntentReceived has run once after onRequery, which forces the first prediction
     * update even without a fix.
     */
    private boolean updateBootstrapped = false;

    
    /**
     * True from starting the finder until a max-certainty fix arrives; while it is true, no new
     * query is started.
     */
    boolean waitingOnLocation = false;

    
    boolean airplaneModeEnabled = false;

    
    /**
     * Ordered oldest first by TimestampComparator, so fixes with identical result times count as
     * one and a later add of such a fix is dropped.
     */
    private TreeSet<LocationFix> locationResults = null;

    
    /**
     * Offered again as a candidate on each update alongside the stored fixes; it only becomes null
     * when no candidate exists.
     */
    private LocationFix bestPosition = null;

    
    LocationTargetTracker satisfactionManager = null;

    
    LocationPredictor predictionManager = null;
    
    private LocationCondition(final String id) {
        super(id, LocationConditionActivity.class.getName());
    }
    
    /**
     * Synchronized lazy creation. The identifier matters only on the first call; later calls
     * return the existing instance whatever they pass.
     */
    public static synchronized LocationCondition getInstance(final String pluginLibraryIdentifier) {
        
        if (null == instance) {
            instance = new LocationCondition(pluginLibraryIdentifier);
        }
        
        return instance;
    }
    
    /**
     * Must run between onRequery and stopListening, since it dereferences the callback, result set
     * and managers that those methods create and clear. Each call stores any new fixes, records
     * the time, may start the finder and refreshes the airplane mode flag (true only when airplane
     * mode is on and wifi is off). On a new fix, or on the first call, it also updates the tracker
     * and the predictor.
     */
    @Override
    public final void onIntentReceived(final Context launchingContext, final Intent intent) {
        final Context applicationContext = LocaleHelper.getAppContext(launchingContext);
        
        /*
         * Determine if we got any new locations at all
         */
        boolean receivedNewLocation;
        
        // Either fix may be null. Only a max-certainty fix ends the wait for a location; a
        // max-accuracy fix is just stored.
        final LocationFix newMaxCertainty = locationCallback.getMaxCertaintyFix();
        final LocationFix newMaxAccuracy = locationCallback.getMaxAccuracyFix();
        
        if (null != newMaxCertainty || null != newMaxAccuracy) {
            
            /*
             * Store the new Position Results
             */
            receivedNewLocation = false;
            if (null != newMaxCertainty) {
                waitingOnLocation = false;
                locationResults.add(newMaxCertainty);
                receivedNewLocation = true;
            }
            if (null != newMaxAccuracy) {
                locationResults.add(newMaxAccuracy);
                receivedNewLocation = true;
            }
            
            /*
             * Keep only the last 4 most recent fixes
             */
            while (locationResults.size() > 4) {
                // first() is the oldest fix: with fixes at times 10, 20, 30, 40 and 50, the one at
                // 10 is removed.
                locationResults.remove(locationResults.first());
            }
            
            /*
             * Determine the new best position from the previous best and the fixes that have a location
             */
            final List<LocationFix> internalLastPositionSolutions = new LinkedList<LocationFix>();
            // The previous best is offered again alongside each stored fix that has a location;
            // fixes without a location are skipped.
            if (null != bestPosition) {
                internalLastPositionSolutions.add(bestPosition);
            }
            for (final LocationFix internalT : locationResults) {
                if (null != internalT.getLocation()) {
                    internalLastPositionSolutions.add(internalT);
                }
            }
            
            // This is empty only when there was no previous best and no stored fix has a location.
            if (internalLastPositionSolutions.isEmpty()) {
                bestPosition = null;
            } else {
                bestPosition = LocaleHelper.findClosestLocation(internalLastPositionSolutions);
                Logger.i("Best position solution is %s", bestPosition);
            }
        } else {
            receivedNewLocation = false;
        }
        
        /*
         * Record the update time
         */
        lastUpdateTime = SystemClock.elapsedRealtime();

        /*
         * If we aren't waiting for a Location fix, schedule querying for a new fix now
         */
        if (!waitingOnLocation) {

            /*
             * Reread settings to see if the values have changed since the last update.
             */
            LocationContinuationCallback continuationCallback = locationCallback;
            // Settings are reread from the application configuration on each call. A switch is
            // overwritten only when its key is stored; otherwise the callback keeps its current
            // value.
            final GenericConfig settings = continuationCallback.application.getConfiguration().genericConfig;
            if (settings.hasBoolean("NMWGs1a39UxEmZPbN9pgiEF8w")) {
                continuationCallback.providerEnabled = settings.getBoolean("NMWGs1a39UxEmZPbN9pgiEF8w", true);
            }
            if (settings.hasBoolean("EKiiDkruPsdAX3lTKev6nMuyk")) {
                continuationCallback.fallbackProviderEnabled = settings.getBoolean("EKiiDkruPsdAX3lTKev6nMuyk", true);
            }
            if (settings.hasBoolean("xYnKN56iDxLLewlWWRJmEq5hQ")) {
                continuationCallback.optionalProviderEnabled = settings.getBoolean("xYnKN56iDxLLewlWWRJmEq5hQ", false);
            }

            if (locationResults.isEmpty()) {
                // With nothing stored yet, a query starts at once.
                waitingOnLocation = true;
                locationUpdater.start();
            } else if (null != intent
                    && null != intent.getExtras()
                    && (intent.getExtras()
                            .getBoolean("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK",
                                    false)
                    || intent.getExtras().getBoolean("com.soldevo.locale.conditions.location.extra.FORCE_LOCATION_UPDATE",
                            false))) {
                // Either force extra starts a query even though fixes are already stored.
                waitingOnLocation = true;
                locationUpdater.start();
            } else {
                /*
                 * Query again once the newest fix is about as old as the expected requery period
                 */
                final long ageOfNewestFix = lastUpdateTime - locationResults.last().getResultRealtime();
                // Example: last update at 65000 ms and newest fix at 5000 ms give an age of 60000.
                // A requery period of 61000 sets the threshold to 60000, so a query starts, up to
                // 1000 ms before the period has fully passed.
                final long expectedRequeryTime = predictionManager.getRequeryMillis();
                if (ageOfNewestFix >= (expectedRequeryTime - 1000)) {
                    waitingOnLocation = true;
                    locationUpdater.start();
                }
            }
        }
        
        /*
         * Determine if Airplane mode is enabled or not
         */
        airplaneModeEnabled = DeviceUtils.isAirplaneModeOn(launchingContext)
                && !((WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE))
                        .isWifiEnabled();

        /*
         * Only update the prediction when a new location arrived, or on the first run
         */
        if (receivedNewLocation || !updateBootstrapped) {
            /*
             * Update target satisfaction
             */
            if (null != bestPosition) {
                // Only a best position that has a location moves the tracker; the predictor below
                // still updates with a null best position.
                if (null != bestPosition.getLocation()) {
                    satisfactionManager.update(bestPosition.getLocation(), lastUpdateTime);
                }
            }

            /*
             * Update the prediction
             */
            predictionManager.update(lastUpdateTime, bestPosition, locationResults, satisfactionManager);
        }

        // Set after the first pass, so later calls without a new fix skip the tracker and
        // predictor updates.
        updateBootstrapped = true;

    }

    /**
     * Throws IllegalStateException unless nothing has been set up yet or stopListening has cleared
     * all state. Every element of the collection must be a LocationConditionState. Builds the
     * shared state from their locations, starts the finder asynchronously and registers the six
     * monitors that stopListening later unregisters.
     */
    @Override
    public final void onRequery(final Context queryingContext, final List fleshedOutCollection) {
        /*
         * All state must have been torn down before
         */
        if (null != locationResults) {
            throw new IllegalStateException("mLocationResults is not null");
        }
        if (null != predictionManager) {
            throw new IllegalStateException("mPredictionManager is not null");
        }
        if (null != satisfactionManager) {
            throw new IllegalStateException("mSatisfactionManager is not null");
        }
        if (null != locationUpdater) {
            throw new IllegalStateException("mLocationUpdater is not null");
        }
        if (null != locationCallback) {
            throw new IllegalStateException("mLocationContinuationCallback is not null");
        }
        if (null != screenMonitor) {
            throw new IllegalStateException("mScreenMonitor is not  null");
        }
        if (null != powerMonitor) {
            throw new IllegalStateException("mPowerMonitor is not null");
        }
        if (null != airplaneModeMonitor) {
            throw new IllegalStateException("mAirplaneModeMonitor is not null");
        }
        if (null != connectivityMonitor) {
            throw new IllegalStateException("mConnectivityMonitor is not null");
        }
        if (null != tetheringMonitor) {
            throw new IllegalStateException("mTetheringMonitor is not null");
        }
        if (null != cellListener) {
            throw new IllegalStateException("mCellListener is not null");
        }
        if (waitingOnLocation) {
            throw new IllegalStateException("mIsWaitingOnLocation is not false");
        }
        if (updateBootstrapped) {
            throw new IllegalStateException("mIsUpdateBootstrapped is not false");
        }
        if (airplaneModeEnabled) {
            throw new IllegalStateException("mIsAirplaneModeEnabled is not false");
        }

        final Context applicationContext = LocaleHelper.getAppContext(queryingContext);

        
        /*
         * Instantiate storage data structures and internal accounting
         */
        final List<StrictLocation> fleshedOutFixes;
        {
            // Copies only each state's location into a read-only list shared by the predictor, the
            // tracker and the resolution loop.
            final List<StrictLocation> temp = new ArrayList<StrictLocation>(fleshedOutCollection.size());
            for (final Object internalConditionState : fleshedOutCollection) {
                temp.add(((LocationConditionState) internalConditionState).location);
            }
    
            fleshedOutFixes = Collections.unmodifiableList(temp);
        }
        
        locationResults = new TreeSet<LocationFix>(new TimestampComparator());

        /*
         * Initialize the Prediction Manager
         */
        predictionManager = new LocationPredictor(applicationContext, fleshedOutFixes);

        /*
         * Initialize the Satisfaction Manager
         */
        satisfactionManager = new LocationTargetTracker(fleshedOutFixes);
        
        /*
         * Initialize the Location Updater
         */
        {    
            // Resolution is the smallest radius divided by 1.4: radii 140 and 700 give 100 and
            // 500, so 100. With no locations it stays Float.MAX_VALUE, and Math.round then yields
            // Integer.MAX_VALUE.
            float locationResolution = Float.MAX_VALUE;
            for (final StrictLocation location : fleshedOutFixes) {
                locationResolution = Math.min((location.getRadius() / 1.4f), locationResolution);
            }
            
            locationCallback = new LocationContinuationCallback(applicationContext, satisfactionManager);
            locationUpdater = new LocationFinder(applicationContext, Math.round(locationResolution), locationCallback);
            // start() itself is first called by onIntentReceived, when it finds the result set
            // still empty.
            locationUpdater.startAsync();
        }
        
        /*
         * Register interest in various system broadcasts.
         */
        screenMonitor = new ScreenMonitor((byte) 0);
        screenMonitor.register(applicationContext);
        powerMonitor = new PowerMonitor((byte) 0);
        powerMonitor.register(applicationContext);
        airplaneModeMonitor = new AirplaneModeMonitor((byte) 0);
        airplaneModeMonitor.register(applicationContext);
        connectivityMonitor = new ConnectivityMonitor((byte) 0);
        connectivityMonitor.register(applicationContext);
        tetheringMonitor = new TetheringMonitor((byte) 0);
        tetheringMonitor.register(applicationContext);

        cellListener = new PhoneStateMonitor((byte) 0);
        cellListener.register(applicationContext);
    }
    
    /**
     * After the base checks, requires exactly three keys: latitude, longitude and radius. Each
     * must be an int in range, with latitude within ±90000000, longitude within ±180000000 and
     * radius at least 1.
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException {
        super.checkBundle(bundle);
        
        if (!bundle.containsKey("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6")) {
            throw new BundleException(String.format("Bundle must contain extra %s",  //$NON-NLS-1$
                    "com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6"));
        }
        if (!bundle.containsKey("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6")) {
            throw new BundleException(String.format("Bundle must contain extra %s",  //$NON-NLS-1$
                    "com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6"));
        }
        if (!bundle.containsKey("com.soldevo.locale.condition.location.extra.INT_RADIUS")) {
            throw new BundleException(String.format("Bundle must contain extra %s",  //$NON-NLS-1$
                    "com.soldevo.locale.condition.location.extra.INT_RADIUS"));
        }
        // The three required keys are already known to be present, so a size of three means no
        // other key is allowed.
        if (bundle.keySet().size() != 3) {
            throw new BundleException(String.format("bundle must contain 3 keys, but currently contains %d keys: %s", //$NON-NLS-1$
                    bundle.keySet().size(),
                    bundle.keySet()));
        }
        
        // getInt returns the default when the value is not an int, so reading once with MIN_VALUE
        // and once with MAX_VALUE tells the cases apart. A String value yields both defaults and
        // fails here; a real int equal to MIN_VALUE returns MIN_VALUE both times and passes.
        final int latitude = bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6", Integer.MIN_VALUE);
            if (Integer.MIN_VALUE == latitude && Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6", Integer.MAX_VALUE)) {
                throw new BundleException(
                        String.format(
                            "Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6"));
            } 
            if (!(latitude >= -90000000 && latitude <= 90000000)) {
                throw new BundleException(
                        String.format(
                            "Extra %s=%d is not within the range [%d, %d]",         //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6",
                                latitude,
                                -90000000,
                                90000000));
            }
        
        final int longitude = bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6", Integer.MIN_VALUE);
            if (Integer.MIN_VALUE == longitude && Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6", Integer.MAX_VALUE)) {
                throw new BundleException(
                        String.format(
                            "Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6"));
            }
            if (!(longitude >= -180000000 && longitude <= 180000000)) {
                throw new BundleException(
                        String.format(
                            "Extra %s=%d is not within the range [%d, %d]",         //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6",
                                longitude,
                                -180000000,
                                180000000));
            }
        
        final int radius = bundle.getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS", Integer.MIN_VALUE);
            if (Integer.MIN_VALUE == radius && Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS", Integer.MAX_VALUE)) {
                throw new BundleException(
                        String.format(
                            "Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_RADIUS"));
            }
            if (!(radius > 0 && radius <= Integer.MAX_VALUE)) {
                throw new BundleException(
                        String.format(
                            "Extra %s=%d is not within the range [%d, %d]",         //$NON-NLS-1$
                                "com.soldevo.locale.condition.location.extra.INT_RADIUS",
                                radius,
                                1, 
                                Integer.MAX_VALUE));
            }
    }

    @Override
    public final ConditionState createState(final Bundle bundle) {
        return new LocationConditionState(this, bundle);
    }

    /**
     * Throws IllegalArgumentException on a null context. The checks run in order and the first one
     * that applies decides. A stored setting wins outright; then a denied INTERNET permission, a
     * TV feature, or a non-emulator device lacking both location and wifi hardware each give
     * false. Only otherwise does the base class decide.
     */
    @Override
    public final boolean isSupported(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }
        
        final GenericConfig settings = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        final boolean locationConditionSupported;
        if (settings.hasBoolean("N1JRX7O7LSS5ef8UnIOdYEnDx")) {
            /*
             * A stored setting takes precedence over the device checks
             */
            locationConditionSupported = settings.getBoolean("N1JRX7O7LSS5ef8UnIOdYEnDx", true);
        } else if (-1 == context.getPackageManager().checkPermission("android.permission.INTERNET", context.getPackageName())) {
            // -1 is PackageManager.PERMISSION_DENIED.
            locationConditionSupported = false;
        } else if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            // No TV devices
            locationConditionSupported = false;
        } else if (!PluginUtils.isGenericEmulatorDevice(context)
                && !context.getPackageManager().hasSystemFeature("android.hardware.location")
                && !context.getPackageManager().hasSystemFeature("android.hardware.wifi")) {
            locationConditionSupported = false;
        } else {
            locationConditionSupported = super.isSupported(context);
        }
        
        return locationConditionSupported;
    }

    /**
     * Must follow a matching onRequery, because each unregister throws IllegalStateException when
     * its monitor is not registered. Stops the finder, unregisters every monitor and cancels
     * notification 3. It then resets every field that onRequery checks, so the next onRequery
     * passes its checks.
     */
    @Override
    public final void stopListening(final Context queryingContext) {
        final Context applicationContext = LocaleHelper.getAppContext(queryingContext);
        
        locationUpdater.stop();
        locationUpdater.stopAsync();
        airplaneModeMonitor.unregister(applicationContext);
        airplaneModeMonitor = null;
        screenMonitor.unregister(applicationContext);
        screenMonitor = null;
        powerMonitor.unregister(applicationContext);
        powerMonitor = null;
        connectivityMonitor.unregister(applicationContext);
        connectivityMonitor = null;
        tetheringMonitor.unregister(applicationContext);
        tetheringMonitor = null;
        cellListener.unregister(applicationContext);
        cellListener = null;
        locationCallback = null;
        ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);

        // These resets must stay complete, or the next onRequery throws on the first field still
        // set.
        waitingOnLocation = false;
        updateBootstrapped = false;
        satisfactionManager = null;
        predictionManager = null;
        locationUpdater = null;
        locationResults = null;
        bestPosition = null;
        airplaneModeEnabled = false;
    }
}
