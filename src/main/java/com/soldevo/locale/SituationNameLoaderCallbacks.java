/*
 * Serves loader id 0 for SituationStatusDialogFragment. It queries the name of the one situation
 * whose _id equals the fragment's situationId. When the name changes, it updates situationName and
 * redraws the status rows. When no row matches, it removes the dialog. Any other loader id throws
 * an AssertionError.
 */
package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/* package */final  class SituationNameLoaderCallbacks implements
	ResultCallback
{

	/**
	 * This is the dialog whose situationId drives the query and whose name and views are updated.
	 */
	private SituationStatusDialogFragment fragment;

	/* package */SituationNameLoaderCallbacks(
			final SituationStatusDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
    public final Loader createResult(int id, Bundle args)
    {
	    switch(id) {
	        case 0: {
	            // String.format produces the selection "_id = ?", and the id is bound as its
	            // single argument. For example, situationId 42 is passed as "42".
	            return new CursorLoader(this.fragment.getActivity().getApplicationContext(), SituationUris.CONTENT_URI,
	                    new String[] { "name" },
	                    String.format("%s = ?", "_id"), //$NON-NLS-1$
	                    new String[] { Long.toString(this.fragment.situationId) }, null);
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
	    Cursor cursor = (Cursor)data;
	    switch(loader.getId()) {
	    case 0: {
			// Update the situation name if it changed
			if (cursor.moveToFirst())
			{
				final String newSituationName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				// A null current name counts as changed. Otherwise the redraw happens only when
				// the new name differs.
				if (null == this.fragment.situationName || !this.fragment.situationName.equals(newSituationName))
				{
					this.fragment.situationName = newSituationName;
					// updateStatusViews still does nothing while situationStatuses is null.
					this.fragment.updateStatusViews();
				}
			}
			else
			{
				// Situation does not exist anymore
				this.fragment.getFragmentManager().beginTransaction().remove(this.fragment).commitAllowingStateLoss();
			}
			// The removal uses commitAllowingStateLoss because the load can finish after the
			// activity state has been saved, where commit would throw.
			break;
	    }
	    default: {
	        throw new AssertionError();
	    }
	    }
    }

}
