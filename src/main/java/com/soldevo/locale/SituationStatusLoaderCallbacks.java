/*
 * Serves loader id 1 for SituationStatusDialogFragment. It loads a map from situation id to state
 * set and picks the entry for the dialog's situation. It redraws only when that entry differs from
 * the current one. Any other loader id throws an AssertionError.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.HashMap;
import java.util.Set;

/* package */final class SituationStatusLoaderCallbacks implements
	ResultCallback
{
	private SituationStatusDialogFragment fragment;
	
	/* package */SituationStatusLoaderCallbacks(final SituationStatusDialogFragment fragment)
	{
	    this.fragment = fragment;
	}

	@Override
    public final Loader createResult(int id, Bundle args)
    {
	    switch(id) {
        case 1: {
            // This loader produces the states of all situations; this dialog uses only its own
            // entry.
            return new SituationStateLoader(this.fragment.getActivity().getApplicationContext());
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
	    //noinspection unchecked
	    HashMap<Long, Set<SituationState>> situationStates = (HashMap<Long, Set<SituationState>>)data;
	    switch(loader.getId()) {
	    case 1: {
	        // If the map has no entry for situationId, get returns null and the field becomes
	        // null. updateStatusViews then returns early, leaving the rows already shown in place.
	        if (null == this.fragment.situationStatuses || !this.fragment.situationStatuses.equals(situationStates.get(this.fragment.situationId)))
            {
                this.fragment.situationStatuses = situationStates.get(this.fragment.situationId);
                this.fragment.updateStatusViews();
            }
            break;
	    }
	    default: {
	        throw new AssertionError();
	    }
	    }
    }

}
