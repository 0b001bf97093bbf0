package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Loads the stored version code for {@link HookCheckFragment} and runs its
 * check.
 */
final class VersionCallbacks implements ResultCallback
{
    /**
     * Fragment that owns these callbacks. Cannot be {@code null}.
     */
    private HookCheckFragment activity;

    VersionCallbacks(final HookCheckFragment fragment)
    {
        activity = fragment;
    }

    @Override
    public Loader createResult(final int id, final Bundle args)
    {
        switch (id)
        {
            /*
             * Loads the stored version code
             */
            case 0:
                // Id 0 matches the registration in HookCheckFragment.
                return new PreferenceValueLoader(activity.getActivity().getApplicationContext(), "com.soldevo.locale.preferences.installation", "C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW", 0);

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
        // A null result is stored as it is and simply blocks the check below.
        final Integer versionCode = (Integer) result;

        switch (loader.getId())
        {
            case 0:
            {
                // Stored before testing so HookCheckCallbacks sees it if its own result arrives
                // later.
                activity.versionCode = versionCode;

                /*
                 * Loads the UnlicensedDialogFragment if the stored version
                 * code is at least the minimum and the check fails
                 */
                if (activity.versionCode != null && activity.hasPluginInstalled != null && activity.hasPluginInstalled && activity.versionCode >= HookCheckFragment.MINIMUM_VERSION_CODE && HookCheckFragment.isHookPresent(activity.getActivity()))
                {
                    // The same condition as in HookCheckCallbacks, so whichever result arrives
                    // second triggers the dialog.
                    activity.getActivity().startActivity(new Intent(activity.getActivity(), DialogActivity.class).putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName()));
                    activity.getActivity().finish();
                }
            }
            break;
            default:
                // Unlike the other callbacks, an unknown id is ignored here rather than asserted.
                break;
        }
    }
}
