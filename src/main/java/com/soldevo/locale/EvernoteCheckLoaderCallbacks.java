/*
 * Runs a query for the activities that can handle the empty support email intent under loader id
 * 1. If no handler outside one fixed package turns up, it adds a SupportEmailFragment into the
 * activity's email frame. Loader creation, the plain result callback and the data callback each
 * accept only id 1 and throw AssertionError for any other id. The empty result needs no action.
 * The list result is scanned and may lead to a fragment transaction on the activity's support
 * fragment manager.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.SupportActivity;

import java.util.List;

/**
 * {@link ResultCallback} for seeing whether only Evernote handles the support intent on the host device.
 */
public final class EvernoteCheckLoaderCallbacks implements ResultCallback
{

    /**
     * Activity that is creating the loader for this callback.
     */
    private SupportActivity activity;

    /**
     * Constructor
     *
     * @param activity that is the parent for the callback
     */
    public EvernoteCheckLoaderCallbacks(final SupportActivity activity)
    {
        // This activity supplies the application context for the loader and the fragment manager
        // used to show the email prompt.
        this.activity = activity;
    }

    @Override
    public final Loader createResult(final int id, final Bundle bundle)
    {
        switch (id)
        {
            case 1:
                // The third argument is passed as null; the loader's results arrive in
                // reportResultWithData as a list of ResolveInfoItem.
                return new IntentQueryLoader(activity.getApplicationContext(), SupportActivity.getEmptyEmailIntent(), null);
            default:
            {
                throw new AssertionError();
            }
        }

    }

    @Override
    public final void reportResult(final Loader loader)
    {
        switch (loader.getId())
        {
            case 1:
                return;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public final void reportResultWithData(final Loader loader, final Object result)
    {
        // This is an unchecked cast: the result from the id 1 loader is taken to be the list built
        // by IntentQueryLoader.
        final List<ResolveInfoItem> data = (List<ResolveInfoItem>) result;

        switch (loader.getId())
        {
            case 1:
                {

                    // The flag becomes true as soon as any handler's package name differs from the
                    // fixed one, because of the |= below. An empty list leaves it false, so the
                    // prompt is also shown when nothing handles the intent.
                    boolean installedFromOtherSource = false;
                    for (final ResolveInfoItem item : data)
                    {
                        installedFromOtherSource |= !"com.evernote".equals(item.resolveInfo.activityInfo.packageName);
                    }

                    if (!installedFromOtherSource)
                    {
                        /*
                         * Show an email prompt when only Evernote handles the intent
                         */
                        if (activity.getSupportFragmentManager().findFragmentByTag(SupportEmailFragment.class.getName()) == null)
                        {
                            // The tag lookup above keeps repeated results from stacking a second
                            // fragment. commitAllowingStateLoss lets the add go through even if
                            // the activity has already saved its state.
                            activity.getSupportFragmentManager().beginTransaction()
                                    .add(R.id.frame_email, new SupportEmailFragment(), SupportEmailFragment.class.getName())
                                    .commitAllowingStateLoss();
                        }
                    }

                    return;
                }
            default:
                throw new AssertionError();
        }
    }
}
