package com.soldevo.locale;

import java.util.Map;
import java.util.TreeMap;

/**
 * Task which dispatches an action to the host, first passing along a filtered
 * copy of the extras when the host has no callback yet.
 */
final class FilteredExtrasRunnable implements Runnable {

    /**
     * {@link PluginHost} to dispatch to.
     */
    private PluginHost host;
    
    /**
     * Action to dispatch.
     */
    private String action;
    
    /**
     * Extras to dispatch with the action. May be {@code null}.
     */
    private Map extras;

    /**
     * Filtered copy of extras is built only when the host has no callback yet.
     */
    FilteredExtrasRunnable(final PluginHost host, final String action, final Map extras) {
        this.host = host;
        this.action = action;
        this.extras = extras;
    }
    
    @Override
    public final void run() {


        /*
         * If the host already has a callback, then dispatch directly
         */
        if (null != PluginHost.getCallback(host.callback)) {
            this.host.dispatch(action, extras);
        }

        /*
         * Else, dispatch the filtered extras around the action.
         */
        else {

            // Stays null when extras is null or holds none of the four keys, so the host then
            // receives null rather than an empty map.
            Map filteredExtras = null;
            if (null != extras
                    && (extras.containsKey(ExtraKeys.KEY_1)
                            || extras.containsKey(ExtraKeys.KEY_2)
                            || extras.containsKey(ExtraKeys.KEY_3)
                            || extras.containsKey(ExtraKeys.KEY_4)
                            )) {
                // Only the four known keys are copied; a key present with a null value is still
                // copied.
                filteredExtras = new TreeMap();

                if (extras.containsKey(ExtraKeys.KEY_1)) {
                    filteredExtras.put(ExtraKeys.KEY_1, extras.get(ExtraKeys.KEY_1));
                }

                if (extras.containsKey(ExtraKeys.KEY_2)) {
                    filteredExtras.put(ExtraKeys.KEY_2, extras.get(ExtraKeys.KEY_2));
                }

                if (extras.containsKey(ExtraKeys.KEY_3)) {
                    filteredExtras.put(ExtraKeys.KEY_3, extras.get(ExtraKeys.KEY_3));
                }

                if (extras.containsKey(ExtraKeys.KEY_4)) {
                    filteredExtras.put(ExtraKeys.KEY_4, extras.get(ExtraKeys.KEY_4));
                }
            }
            // Order matters: the filtered extras go out first, the full extras travel with the
            // action, then the filtered extras are sent again.
            host.dispatchFiltered(false, filteredExtras);
            host.dispatch(action, extras);
            host.dispatchExtras(filteredExtras);
        }
    }

}
