/*
 * Loads the plug-in map for the editor fragment's type under loader id 2 and hands it to the
 * fragment. createResult builds a PluginTypeLoader from fragment.type. reportResultWithData
 * notifies the fragment and stores the map in fragment.factoryMap. Any other loader id throws
 * AssertionError in all three methods.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.Map;

/**
 * A callback for loading the available plug-ins.
 */
/* package */ final class MapLoaderCallbacks implements ResultCallback
{
    private EditSituationFragment fragment;

    /* package */MapLoaderCallbacks(EditSituationFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Only id 2 is supported; it loads the plug-ins for fragment.type.
     */
    @Override
    public final Loader createResult(final int id, final Bundle args)
    {
        switch (id)
        {
        case 2:
        {
            return new PluginTypeLoader(fragment.getActivity().getApplicationContext(),
                    fragment.type);
        }
        default:
        {
            throw new AssertionError();
        }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void reportResultWithData(final Loader loader, final Object data)
    {
        // Only the Map type is checked at runtime; because of erasure the key and value types are
        // not checked.
        final Map<String, PluginComponent> factoryMap = (Map<String, PluginComponent>)data;

        switch (loader.getId())
        {
        case 2:
        {
            fragment.onPlugInsLoaded();
            
            // factoryMap is assigned before onDataChanged so the refresh sees the new plug-ins.
            fragment.factoryMap = factoryMap;
            fragment.onDataChanged();
            break;
        }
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
        case 2:
        {
            /*
             * Nothing to do
             */
            break;
        }
        default:
        {
            throw new AssertionError();
        }
        }
    }
}
