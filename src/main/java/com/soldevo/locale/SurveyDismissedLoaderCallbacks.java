/*
 * Serves loader id 0 for HomeSurveyFragment. It loads the survey-dismissed flag from the main
 * preferences file, stores it in the fragment and re-evaluates the survey conditions. Any other
 * loader id throws an AssertionError.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

/* package */final class SurveyDismissedLoaderCallbacks implements
	ResultCallback
{

    /* package */SurveyDismissedLoaderCallbacks(final HomeSurveyFragment fragment)
	{
	    this.fragment = fragment;
	}

    @SuppressWarnings("nls")
	@Override
    public final Loader createResult(int id, Bundle args)
    {
	    switch(id) {
        case 0: {
        	// The key matches the one HomeSurveyFragment.onClick sets to true, and FALSE is the
        	// default when nothing is stored yet. The activity, not the application context, is
        	// passed here.
        	return new PreferenceValueLoader(fragment.getActivity(), "com.soldevo.locale.preferences.main", "GgHms2BWvCZ57ZpSHV2xS41jleeYSj", Boolean.FALSE);
        }
        default: {
            throw new AssertionError();
        }
	    }
    }

	@Override
    public final void reportResult(Loader loader)
    {
	    switch(loader.getId()) {
	    case 0: {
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
		@SuppressWarnings({ "boxing", "cast" })
		Boolean surveyDismissed = (Boolean)data;
	    switch(loader.getId()) {
	    case 0: {
            // Unlike the license callbacks, a null result is stored as is.
            // evaluateSurveyConditions treats null as not yet reported, so the card stays hidden.
            fragment.surveyDismissed = surveyDismissed;

            // Every delivery, including one after the preference changes, re-runs the checks.
            HomeSurveyFragment.evaluateSurveyConditions(fragment);
            break;
        }
        default: {
            throw new AssertionError();
        }
	    }
	}

	private HomeSurveyFragment fragment;

}
