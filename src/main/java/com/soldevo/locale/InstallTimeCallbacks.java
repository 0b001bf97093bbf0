/*
 * Loader callbacks for loader id 0 of HookDetectionFragment. They load a cached Boolean flag. When
 * the flag is true and more than seven days have passed since the app's last update time, they run
 * detectHook. A positive result opens the unlicensed dialog and finishes the current activity.
 */
package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

import java.util.concurrent.TimeUnit;

/**
 * Runs the hook detection of {@link HookDetectionFragment} once enough time has
 * passed since the last update.
 */
final class InstallTimeCallbacks implements ResultCallback
{
    /**
     * Fragment that owns these callbacks. Cannot be {@code null}.
     */
    private HookDetectionFragment activity;

    InstallTimeCallbacks(final HookDetectionFragment fragment)
    {
        activity = fragment;
    }

    @Override
    public Loader createResult(final int id, final Bundle args)
    {
        switch (id)
        {
            case 0:
                // The loader returns the cached Boolean read under this key.
                return new CachedValueLoader(activity.getActivity().getApplicationContext(), "4AFAHjy5DctKRTSzcOeB7hJlj");

            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResult(final Loader loader)
    {
        switch (loader.getId())
        {
            case 0:
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResultWithData(final Loader loader, final Object result)
    {
        final Boolean shouldDetectPackage = (Boolean) result;

        switch (loader.getId())
        {
            case 0:
            {
                // A null result counts as false, so detection runs only on an explicit true.
                if (null != shouldDetectPackage && shouldDetectPackage)
                {
                    // Milliseconds since the last update time reported by PluginUtils; a clock set
                    // backwards can make this negative, which fails the test below.
                    final long timeSinceInstall = System.currentTimeMillis() - PluginUtils.getLastUpdateTime(activity.getActivity().getApplicationContext());

                    // For example, an update 3 days ago skips detection, while 8 days ago (over
                    // 604,800,000 ms) runs it.
                    if (timeSinceInstall > TimeUnit.DAYS.toMillis(7))
                    {
                        if (HookDetectionFragment.detectHook())
                        {
                            activity.getActivity().startActivity(new Intent(activity.getActivity(), DialogActivity.class).putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName()));
                            // Finishing the activity leaves the dialog in its place.
                            activity.getActivity().finish();
                        }
                    }
                }
            }
            break;
            default:
                throw new AssertionError();
        }
    }
}
