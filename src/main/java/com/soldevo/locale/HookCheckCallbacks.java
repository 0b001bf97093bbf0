/*
 * Loader callbacks for loader id 1 of HookCheckFragment. They load a cached Boolean flag and store
 * it in the fragment's hasPluginInstalled field. VersionCallbacks fills versionCode in the same
 * fragment, and both callbacks run the same final test. Whichever result arrives second can
 * trigger it. If the test passes, the unlicensed dialog replaces the current activity.
 */
package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Loads the flag of {@link HookCheckFragment} and runs its check.
 */
final class HookCheckCallbacks implements ResultCallback
{
    /**
     * Fragment that owns these callbacks. Cannot be {@code null}.
     */
    private HookCheckFragment activity;

    HookCheckCallbacks(final HookCheckFragment fragment)
    {
        activity = fragment;
    }

    
    @Override
    public Loader createResult(final int id, final Bundle args)
    {
        // Only id 1 is valid here; any other id is a programming error and throws AssertionError.
        switch (id)
        {
            case 1:
                return new CachedValueLoader(activity.getActivity().getApplicationContext(), "x69WtLS7h60cMt6VjU1oX1t3b");

            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResult(final Loader loader)
    {
        switch (loader.getId())
        {
            case 1:
                // Nothing is held from the loader, so a reset needs no cleanup.
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResultWithData(final Loader loader, final Object result)
    {
        final Boolean hasPluginInstalled = (Boolean) result;

        switch (loader.getId())
        {
            case 1:
            {
                // A null result is treated as false, so after this step the field is never null.
                if (hasPluginInstalled != null)
                {
                    activity.hasPluginInstalled = hasPluginInstalled;
                }
                else
                {
                    activity.hasPluginInstalled = false;
                }

                // For example, versionCode 12 with the flag true and isHookPresent true opens the
                // dialog, while versionCode 9 does nothing. If versionCode is still null, the test
                // is skipped here and VersionCallbacks repeats it later.
                if (activity.versionCode != null && activity.hasPluginInstalled != null && activity.hasPluginInstalled && activity.versionCode >= HookCheckFragment.MINIMUM_VERSION_CODE && HookCheckFragment.isHookPresent(activity.getActivity()))
                {
                    activity.getActivity().startActivity(new Intent(activity.getActivity(), DialogActivity.class).putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName()));

                    // The current activity is finished, so only the dialog remains in its place.
                    activity.getActivity().finish();
                }
            }
            break;
            default:
                throw new AssertionError();
        }
    }
}
