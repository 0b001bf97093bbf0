/*
 * Runs the postal address loader (id 3) for the screen without maps and places its list of results
 * in the activity's model.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocationConditionActivityNoMaps;

import java.util.ArrayList;

public final class NoMapsPlacesLoaderCallbacks implements ResultCallback {
    private LocationConditionActivityNoMaps activity;

    private NoMapsPlacesLoaderCallbacks(final LocationConditionActivityNoMaps activity) {
        this.activity = activity;
    }

    public NoMapsPlacesLoaderCallbacks(LocationConditionActivityNoMaps activity, byte dummyByte) {
        this(activity);
    }

    @Override
	public Loader createResult(final int id, final Bundle args) {
		final Object[] values = new Object[] { id, LocaleHelper.bundleToString(args) };

		Loader loader = null;

		switch (id) {
		// PostalAddressLoader needs only the application context; the bundle is not read.
		case 3: {
			final Context appContext = activity.getApplicationContext();
			loader = new PostalAddressLoader(appContext);
			break;
		}

		default:
			throw new AssertionError();
		}
		return loader;
	}

    /**
     * Nothing to undo when the loader is reset.
     */
    @Override
    public void reportResult(final Loader loader)
    {
    }

    @Override
	public void reportResultWithData(final Loader loader, final Object data) {
		final ArrayList response = (ArrayList) data;
		final Object[] values = new Object[] { loader.getId() };

		switch (loader.getId()) {
		case 3: {
			// A null result keeps whatever list the model already has.
			if (null != response) {
				LocationConditionActivityNoMaps.getModel(activity).setList(response);
			}
			break;
		}

		default:
			throw new AssertionError();
		}
	}
    
}
