/*
 * Serves loader id 2 for HomeSurveyFragment. It queries the situations provider for a row count,
 * turns that count into the fragment's hasSituations flag, and re-evaluates the survey conditions.
 * Any other loader id throws an AssertionError.
 */
package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/* package */final class SituationCountLoaderCallbacks implements
	ResultCallback
{

    /* package */SituationCountLoaderCallbacks(final HomeSurveyFragment fragment)
	{
	    this.fragment = fragment;
	}

    @Override
    public final Loader createResult(int id, Bundle args)
    {
	    switch(id) {
        case 2: {
        	// The projection asks only for "_count", so the cursor carries a single count column
        	// at index 0.
        	return new CursorLoader(this.fragment.getActivity().getApplicationContext(), SituationUris.CONTENT_URI,
                    new String[] {
                          "_count" //$NON-NLS-1$
                    }, null, null, null);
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
	    case 2: {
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
		Cursor cursor = (Cursor)data;
		switch(loader.getId()) {
        case 2: {
			// The count is read from column 0 of the first row. A count of 3 gives TRUE, and a
			// count of 0 or less gives FALSE.
			cursor.moveToFirst();
			if(cursor.getInt(0) > 0) {
	            fragment.hasSituations = Boolean.TRUE;
			} else {
            	fragment.hasSituations = Boolean.FALSE;
			}

            // Runs after every delivery, so a change in the count updates the flag and re-checks
            // the conditions.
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
