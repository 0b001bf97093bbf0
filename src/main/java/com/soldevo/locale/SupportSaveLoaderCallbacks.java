package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.SupportActivity;

/**
 * {@link ResultCallback} for generating the "Save" output of the
 * {@link SupportActivity}.
 */
public final class SupportSaveLoaderCallbacks implements ResultCallback
{

    /**
     * {@link SupportActivity} that is creating the loader for this callback.
     */
    private SupportActivity activity;

    /**
     * Constructor for this instance.
     *
     * @param activity Activity that is creating the loader for this callback.
     */
    public SupportSaveLoaderCallbacks(final SupportActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only id 0 is known. The loader gets the application context, not the activity.
     */
    @Override
    public final Loader createResult(final int id, final Bundle bundle)
    {
        switch (id)
        {
            case 0:
                return new SituationDumpLoader(activity.getApplicationContext());
            default:
            {
                throw new AssertionError();
            }
        }
    }

    @Override
    public final void reportResult(final Loader loader)
    {
        // Nothing to release on reset for id 0.
        switch (loader.getId())
        {
            case 0:
                return;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public final void reportResultWithData(final Loader loader, final Object result)
    {
        // Loader 0 delivers the dump String built by SituationDumpLoader.
        final String data = (String) result;

        switch (loader.getId())
        {
            case 0:
                // The dump becomes the activity's support message.
                SupportActivity.setExtraLogCat(activity, data);
                return;
            default:
                throw new AssertionError();
        }
    }

}
