/*
 * Shows a spinner dialog while the device location is being found. When the user cancels it or
 * presses its button, it records an analytics event and falls back to the last known location fix.
 * The creation time is kept across recreation through the saved-state bundle, so the tracked
 * duration covers the whole time the dialog was up. The actionTaken flag links the callbacks:
 * onCancel and onClick set it, so the onDismiss that follows records a separate dismiss event only
 * when neither ran.
 */
package com.soldevo.locale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

import java.util.HashMap;

/**
 * Progress dialog shown while the location of the device is being determined.
 */
public final class DetermineLocationDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
{

    /**
     * {@code long} extra containing the time when the Fragment was created, in milliseconds as per {@link SystemClock#elapsedRealtime()}.
     */
    private static final String EXTRA_LONG_CREATE_REALTIME = DetermineLocationDialogFragment.class.getName() + ".extra.LONG_CREATE_REALTIME"; //$NON-NLS-1$

    /**
     * Moment the dialog was first created, on the elapsedRealtime clock, which keeps counting
     * through sleep and ignores wall-clock changes. It is restored from the saved bundle in
     * onCreateDialog.
     */
    private long                startRealtime;

    /**
     * Set by onCancel or onClick so that onDismiss, which follows them, does not record a second
     * event.
     */
    private boolean             actionTaken                = false;

    /**
     * Saves the last known location as the primary location in the data model and also displays a toast message to the user indicating that the location could not be determined.
     */
    private void applyDeterminedLocation()
    {
        final Context context = getActivity().getApplicationContext();
        LocationFix location = LocationFinder.getLastKnownLocation(context);

        // With no last known fix nothing is saved and no toast appears. Otherwise the host
        // activity must be both a StateHolder and a LocationConditionActivityGoogleMaps for the
        // casts below to succeed.
        if (location != null)
        {
            // Degrees are scaled to millionths and rounded, e.g. 37.4219983 becomes 37421998.
            final int primaryLatitudeE6 = (int) Math.round(location.getLocation().getLatitude()
                * 1E6);
            final int primaryLongitudeE6 = (int) Math.round(location.getLocation().getLongitude()
                * 1E6);
            // The radius is never below the configured value. With a configured 100 and a fix
            // accuracy of 35.6 m the result is 100; with 240.4 m it is 240. Math.max of an int and
            // a float gives a float, which Math.round turns back into an int.
            final int primaryRadiusMeters = Math.round(Math.max(
                LocationConditionActivity.getConfiguredInt(context),
                location.getLocation().getRadius()));
            // The minimum radius is the same value as the chosen radius.
            final int primaryMinimumRadiusMeters = primaryRadiusMeters;
            ((StateHolder) getActivity()).getState().setPrimary(
                new UiLocation(getString(R.string.location_coordinate, Double.valueOf(location.getLocation()
                    .getLatitude()), Double.valueOf(location.getLocation().getLongitude())),
                    primaryLatitudeE6, primaryLongitudeE6, primaryRadiusMeters,
                    primaryMinimumRadiusMeters));
            ((LocationConditionActivityGoogleMaps) getActivity()).loadCoordinates(primaryLatitudeE6,
                primaryLongitudeE6);
            Toast.makeText(context, R.string.location_unable_to_determine_location,
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Creates a {@link ProgressDialog} with a cancel button.
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // A non-null bundle means the dialog is being recreated, so the original start time is
        // kept instead of restarting the clock.
        if (savedInstanceState != null)
        {
            startRealtime = savedInstanceState.getLong(EXTRA_LONG_CREATE_REALTIME);
        }
        else
        {
            startRealtime = SystemClock.elapsedRealtime();
        }
        // DetermineLocationProgressDialog keeps the screen on while its neutral button is shown.
        final ProgressDialog dialog = new DetermineLocationProgressDialog(getActivity());

        dialog.setMessage(getString(R.string.location_dialog_determining_location_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The Cancel button is routed to this fragment's onClick. Pressing it is tracked as
        // "Button neutral" and still applies the last known location.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel), this);

        return dialog;

    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores startRealtime under the same key that onCreateDialog reads back.
        outState.putLong(EXTRA_LONG_CREATE_REALTIME, startRealtime);
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Set first so that the dismiss following a cancel is not tracked again.
        actionTaken = true;

        // Track the user cancelling the dialog
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("Action", "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
        // Elapsed time in whole seconds, e.g. 12345 ms / 1000 = 12.345, rounded to 12. The value
        // is then handed to AnalyticsTracker.bucket with bounds 0 and 100 and a step of 1.
        params.put("Duration [seconds]", AnalyticsTracker.bucket(Math.round((SystemClock.elapsedRealtime() - startRealtime) / 1e3f), 0, 100, 1)); //$NON-NLS-1$
        trackEvent("Location condition: Determine location dialog", params); //$NON-NLS-1$

        // A cancel, including one from the back key, still saves a primary location from the last
        // known fix.
        applyDeterminedLocation();
    }

    @Override
    public final void onClick(final DialogInterface dialog,
                              final int which)
    {
        actionTaken = true;

        // Track which button the user pressed
        String track;
        // Only the neutral button is set in onCreateDialog; the other cases label any other value
        // that arrives.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                track = "Button positive"; //$NON-NLS-1$
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                track = "Button negative"; //$NON-NLS-1$
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                track = "Button neutral"; //$NON-NLS-1$
                break;
            default:
                track = "Button unknown"; //$NON-NLS-1$
                break;
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("Action", track); //$NON-NLS-1$
        params.put("Duration [seconds]", AnalyticsTracker.bucket(Math.round((SystemClock.elapsedRealtime() - startRealtime) / 1e3f), 0, 100, 1)); //$NON-NLS-1$
        trackEvent("Location condition: Determine location dialog", params); //$NON-NLS-1$

        // As on the cancel path, a button press ends with the last known fix written to the model.
        applyDeterminedLocation();
    }

    @Override
    public final void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Only a dismiss with no earlier cancel or button press is tracked. An example is
        // LocationLoaderCallbacks removing this fragment when the location result arrives.
        if (!actionTaken)
        {
            // Track that the user dismissed the dialog
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("Action", "Dismiss"); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("Duration [seconds]", AnalyticsTracker.bucket(Math.round((SystemClock.elapsedRealtime() - startRealtime) / 1e3f), 0, 100, 1)); //$NON-NLS-1$
            trackEvent("Location condition: Determine location dialog", params); //$NON-NLS-1$
        }
    }
}
