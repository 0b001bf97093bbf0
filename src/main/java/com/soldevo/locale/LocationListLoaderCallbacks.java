/*
 * Loads a list of postal addresses with loader id 4 and stores it in the activity's model through
 * setList. A null result leaves the stored list as it was. Any other id raises AssertionError, and
 * a reset needs no action.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

import java.util.ArrayList;

/**
 * {@link ResultCallback}s which load a list of locations into the data model.
 */
public final class LocationListLoaderCallbacks implements ResultCallback
{
    private LocationConditionActivityGoogleMaps mapActivity;

    private LocationListLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity)
    {
        this.mapActivity = mapActivity;
    }

    /**
     * The byte argument is not read; this constructor only delegates to the private one.
     */
    public LocationListLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity, final byte ignored)
    {
        this(mapActivity);
    }

    @Override
    public final Loader createResult(final int id,
                                              final Bundle args)
    {
        Object[] logParams = {id, LocaleHelper.bundleToString(args)};

        switch (id)
        {
            case 4:
            {
                // Only id 4 is handled; other ids fall through to the AssertionError below.
                return new PostalAddressLoader(mapActivity.getApplicationContext());
            }
        }

        throw new AssertionError();
    }

    @Override
    public final void reportResult(final Loader loader)
    {
    }

    @Override
    public final void reportResultWithData(final Loader loader,
                                                   final Object data)
    {
        final ArrayList response = (ArrayList) data;

        Object[] logArgs = {loader.getId(), response};

        switch (loader.getId())
        {
            case 4:
            {
                // A null result keeps the previous list, while an empty list is stored as is.
                if (response != null)
                {
                    LocationConditionActivityGoogleMaps.getModel(mapActivity).setList(response);
                }

                break;
            }
            default:
            {
                throw new AssertionError();
            }
        }
    }
}
