/*
 * Serves loader id 1 for HomeSurveyFragment. It creates a CachedValueLoader for a fixed key, then
 * stores the delivered Boolean in the fragment's isLicensed field and re-evaluates the survey
 * conditions. Any other loader id throws an AssertionError in each of the three methods.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

/* package */final class LicenseLoaderCallbacks implements
	ResultCallback
{
	@SuppressWarnings("nls")
	@Override
    public final Loader createResult(int id, Bundle args)
    {
	    switch(id) {
	    case 1: {
	        // The key string is passed to CachedValueLoader unchanged, together with the
	        // application context.
	        return new CachedValueLoader(fragment.getActivity().getApplicationContext(), "sRMGeEPXO5IRhpGWB4Xta7Aop");
	    }
	    default: {
	        throw new AssertionError();
	    }
	    }
    }

	@Override
    public final void reportResult(Loader loader)
    {
	    // A reset does nothing here, so the fragment keeps its last isLicensed value.
	    switch(loader.getId()) {
	    case 1: {
        	// NO-OP
            break;
        }
        default: {
            throw new AssertionError();
        }
	    }
    }

	@Override
    public final void reportResultWithData(Loader loader, Object data)
    {
        // The cast happens before the id check. Data that is not a Boolean therefore throws
        // ClassCastException even for an unexpected loader id.
        @SuppressWarnings({ "boxing", "cast" })
        Boolean isLicensed = (Boolean)data;
        switch(loader.getId()) {
            case 1: {
                if(null != isLicensed) {
                	fragment.isLicensed = isLicensed;
                } else {
        			// Treat a missing result as licensed
                	fragment.isLicensed = Boolean.TRUE;
                }

                // This is one of three callers. The survey shows only when this call or a later
                // one finds all three flags set.
                HomeSurveyFragment.evaluateSurveyConditions(fragment);
                break;
            }
            default: {
                throw new AssertionError();
            }
	    }
    }
	
	/* package */LicenseLoaderCallbacks(final HomeSurveyFragment fragment)
	{
	    this.fragment = fragment;
	}
	
	private HomeSurveyFragment fragment;

}
