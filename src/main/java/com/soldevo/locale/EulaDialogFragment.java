package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * A dialog fragment which displays the app's EULA, and tracks the agreement.
 * On agreement it runs {@link StartupTask} on a new thread.
 */
public final class EulaDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.home_dialog_eula_title);
        builder.setMessage(R.string.eula);
        builder.setNegativeButton(R.string.home_dialog_eula_button_disagree, this);
        builder.setPositiveButton(R.string.home_dialog_eula_button_agree, this);

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        /*
         * This event tracks the duration of showing the dialog, from when the
         * Fragment was created until this method was invoked.
         */
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("Action", "Cancel");
        // Elapsed ms are divided by 1000 and rounded, e.g. 2,600 ms gives 3, then bucketed with 0,
        // 100 and 1. elapsedRealtime does not move with wall clock changes.
        params.put("Duration [seconds]", AnalyticsTracker.bucket(Math.round((SystemClock.elapsedRealtime() - createRealtime) / 1000F), 0, 100, 1));

        trackEvent("EULA dialog", params);

        // Cancelling the EULA closes the hosting activity, just as disagreeing does.
        getActivity().finish();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        {
            // Any which value other than the three button constants is reported as unknown.
            String action = "Button unknown";
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                action = "Button positive";
            }
            else if (DialogInterface.BUTTON_NEGATIVE == which)
            {
                action = "Button negative";
            }
            else if (DialogInterface.BUTTON_NEUTRAL == which)
            {
                action = "Button neutral";
            }

            /*
             * This event tracks the duration of showing the dialog, from when
             * the Fragment was created until this method was invoked.
             */
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("Action", action);
            // Same duration calculation as in onCancel, e.g. 2,600 ms gives 3 seconds before
            // bucketing.
            params.put("Duration [seconds]", AnalyticsTracker.bucket(Math.round((SystemClock.elapsedRealtime() - createRealtime) / 1000F), 0, 100, 1));

            trackEvent("EULA dialog", params);
        }

        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // StartupTask runs on its own named thread, so this click handler returns without
            // waiting for it.
            new Thread(new StartupTask(this), "EulaAgreeThread").start(); //$NON-NLS-1$
        }
        else if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            // Only disagree closes the activity; neutral or unknown buttons do nothing beyond
            // tracking.
            getActivity().finish();
        }
    }
}
