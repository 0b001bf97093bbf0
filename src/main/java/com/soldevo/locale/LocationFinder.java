package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Facade for managing location requests.
 */
public final class LocationFinder {
    /**
     * Every LocationFinder shares this thread, so session state changes are handled one at a time.
     */
    private static final HandlerThread handlerThread = LocaleHelper.createHandlerThread(
            LocationFinder.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * The handler that updates and keeps state consistent.
     */
    private final Handler handler;

    /**
     * Maintains a wake lock for the duration of location tracking sessions.
     */
    private final AnalyticsSession wakeLock;

    /**
     * Creates a LocationFinder facade. This does not actually query for locations until the
     * {@link #start()} method is invoked. Location callbacks will occur on a thread which is not the
     * UI thread.
     * 
     * @param context The current context. This is not held outside of the constructor.
     * @param requestedAccuracyM The requested accuracy in meters. If the value is above a certain
     *            threshold, GPS may not be used during collection.
     * @param callback The callback where locations will be delivered.
     */
    public LocationFinder(final Context context, final int requestedAccuracyM,
            final LocationCallback callback) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        if (null == callback) {
            throw new IllegalArgumentException("callback cannot be null"); //$NON-NLS-1$
        }

        // Accuracy must be positive. The session handler compares it with 2000 m to decide whether
        // Wi-Fi and GPS are allowed.
        if (requestedAccuracyM <= 0) {
            throw new IllegalArgumentException("accuracyMeters cannot be <= 0"); //$NON-NLS-1$
        }

        final Context appContext = LocaleHelper.getAppContext(context);

        handler = new LocationSessionHandler(handlerThread.getLooper(), appContext,
                requestedAccuracyM, callback);

        // This wake lock is acquired in start and handed to the handler, which releases it after
        // processing the start message.
        wakeLock = new AnalyticsSession(appContext, LocationFinder.class.getSimpleName(), true);
    }

    /**
     * Chooses the preferred fix from the given fixes. Fixes without a position are ignored.
     * 
     * @param locations The fixes to choose from.
     * @return The preferred fix, or null if no fix has a position.
     */
    static LocationFix selectBestLocation(final List locations) {
        // A null list or any null element is rejected before filtering.
        if (null == locations) {
            throw new IllegalArgumentException("locations cannot be null"); //$NON-NLS-1$
        }

        for (final LocationFix fix : (List<LocationFix>) locations) {
            if (null == fix) {
                throw new IllegalArgumentException("locations cannot contain null elements"); //$NON-NLS-1$
            }
        }

        // Fixes without a position are dropped. If none remain, the result is null.
        final List withPosition = new LinkedList();
        for (final LocationFix fix : (List<LocationFix>) locations) {
            if (null != fix.getPosition()) {
                withPosition.add(fix);
            }
        }

        if (withPosition.isEmpty()) {
            Object[] args = {
                withPosition.toString()
            }; //$NON-NLS-1$
            return null;
        }

        // After sorting, the first fix is the default answer unless a rule below overrides it.
        LocaleHelper.sortLocations(withPosition);
        Object[] args = {
            withPosition.toString()
        }; //$NON-NLS-1$

        // A Wi-Fi fix is always preferred
        for (final LocationFix fix : (List<LocationFix>) withPosition) {
            // The first Wi-Fi fix in sorted order is returned ahead of every other fix.
            if ("wifi".equals(fix.getProvider())) { //$NON-NLS-1$
                args = new Object[] {
                    "wifi" //$NON-NLS-1$
                };
                return fix;
            }
        }

        // A network fix at the front is checked against a wps or xps fix, when the list has any
        // other fix.
        if ("network".equals(((LocationFix) withPosition.get(0)).getProvider()) && withPosition.size() > 1) { //$NON-NLS-1$
            final LocationFix networkFix = (LocationFix) withPosition.get(0);
            LocationFix xpsFix = null;
            LocationFix wpsFix = null;

            // If there are several wps or xps fixes, the last one in sorted order is used.
            for (final LocationFix fix : (List<LocationFix>) withPosition) {
                if ("wps".equals(fix.getProvider())) { //$NON-NLS-1$
                    wpsFix = fix;
                }
                if ("xps".equals(fix.getProvider())) { //$NON-NLS-1$
                    xpsFix = fix;
                }
            }

            LocationFix candidate;
            if (null != wpsFix && null != xpsFix) {
                // When the comparator returns zero or more, xps is chosen, so ties go to xps.
                if (new LocationFixComparator().compareFixes(wpsFix, xpsFix) >= 0) {
                    candidate = xpsFix;
                } else {
                    candidate = wpsFix;
                }
            } else if (null != wpsFix) {
                candidate = wpsFix;
            } else {
                candidate = xpsFix;
            }

            if (null != candidate) {
                final long currentRealtimeMs = SystemClock.elapsedRealtime();
                final float distance = candidate.getPosition().distanceTo(networkFix.getPosition());
                final float candidateAccuracy = LocaleHelper.estimateAccuracy(candidate, currentRealtimeMs);

                // Drop the network fix when it is farther from the candidate than both accuracies allow
                if (distance > LocaleHelper.estimateAccuracy(networkFix, currentRealtimeMs) + candidateAccuracy) {
                    // Example: network accuracy 500 m and candidate accuracy 50 m with the two 600
                    // m apart; 600 > 550, so the network fix is dropped. The next fix in sorted
                    // order is returned, which need not be the candidate.
                    withPosition.remove(0);
                }
            }
        }

        return (LocationFix) withPosition.get(0);
    }

    /**
     * Starts the collection of location.
     */
    public void start() {
        // The lock is taken before posting so the CPU stays awake until the handler runs. The
        // handler releases it in a finally block.
        wakeLock.acquire();
        handler.sendMessage(handler.obtainMessage(LocationSessionHandler.MESSAGE_START, wakeLock));
    }

    /**
     * Stops the collection.
     */
    public void stop() {
        handler.sendEmptyMessage(LocationSessionHandler.MESSAGE_STOP);
    }

    /**
     * Starts asynchronous background updates.
     */
    public void startAsync() {
        // Calling startAsync twice without stopAsync makes the handler throw IllegalStateException
        // on its thread. stopAsync without a prior start does the same.
        handler.sendEmptyMessage(LocationSessionHandler.MESSAGE_ASYNC_START);
    }

    /**
     * Stops asynchronous background updates.
     */
    public void stopAsync() {
        handler.sendEmptyMessage(LocationSessionHandler.MESSAGE_ASYNC_STOP);
    }

    /**
     * Retrieves the preferred last known location among the location providers. This does not do a
     * current location lookup.
     * 
     * @param context The current context. This is not held outside of the method.
     * @return The preferred last known location. Null if there is no last known location.
     */
    @SuppressWarnings("null")
    public static LocationFix getLastKnownLocation(final Context context) {
        final LocationManager locations = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        final List locs = new LinkedList();

        final long currentRealtimeMs = SystemClock.elapsedRealtime();
        final long currentTimeMs = System.currentTimeMillis();

        for (final String provider : locations.getAllProviders()) {
            Object[] args = {
                provider
            }; //$NON-NLS-1$
            // The passive provider only repeats fixes from other providers, so it is skipped here.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                args = new Object[] {
                    LocationManager.PASSIVE_PROVIDER
                }; //$NON-NLS-1$
                continue;
            }

            Location large = null;

            try {
                // Providers that cannot be accessed throw SecurityException and are skipped.
                large = locations.getLastKnownLocation(provider);
            } catch (final SecurityException ex) {
                // The provider cannot be accessed, so skip it
                continue;
            }

            // The checks drop fixes with no location, no accuracy, accuracy of zero or less, a
            // passive source, or a position at exactly 0,0.
            if (null == large) {
                args = new Object[] {
                    provider
                }; //$NON-NLS-1$
            } else if (!large.hasAccuracy()) {
            } else if (Float.compare(large.getAccuracy(), 0.0f) <= 0) {
                args = new Object[] {
                    large.getAccuracy()
                }; //$NON-NLS-1$
            } else if (LocationManager.PASSIVE_PROVIDER.equals(large.getProvider())) {
            } else if ((0 == Double.compare(large.getLatitude(), 0.0d))
                    && (0 == Double.compare(large.getLongitude(), 0.0d))) {
            } else {
                long realtimeReceivedMs;

                // The fix's wall-clock age is turned into an elapsed-realtime receive time. For
                // example, realtime 100000 ms and an age of 30000 ms give 70000 ms.
                final long timeDifferenceMs = currentTimeMs - large.getTime();
                args = new Object[] {
                    Long.toString(timeDifferenceMs)
                }; //$NON-NLS-1$

                // An age of zero or less, a timestamp at or after now, cannot be placed on the
                // realtime clock and is recorded as 0.
                if (timeDifferenceMs <= 0) {
                    args = new Object[] {
                        large.getTime()
                    }; //$NON-NLS-1$
                    realtimeReceivedMs = 0;
                } else {
                    realtimeReceivedMs = currentRealtimeMs - timeDifferenceMs;

                    // A fix older than the current realtime value would go negative and is clamped
                    // to 0.
                    if (realtimeReceivedMs < 0) {
                        realtimeReceivedMs = 0;
                    }
                }

                final Set providers = new HashSet();
                providers.add(provider);

                // Start time is 0 because no collection took place for this fix.
                locs.add(new LocationFix(large, 0, realtimeReceivedMs, provider, providers, 0, 0, 0));
            }
        }

        final LocationFix location;

        if (locs.isEmpty()) {
            location = null;
        } else {
            // The list is not empty here, so location is not null.
            location = LocaleHelper.findClosestLocation(locs);

            final Object[] args = {
                location.getProvider()
            };
        }

        return location;
    }
}
