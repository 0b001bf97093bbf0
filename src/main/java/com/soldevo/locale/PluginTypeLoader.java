package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Map;

/**
 * Helper loader for querying all installed plug-ins of a certain type. The type is either {@code 0} or {@code 1}.
 * <p>
 * This loader can be constructed on any thread.  Unlike most loaders, it holds onto a hard reference to the most recently
 * delivered data so that the data can still be delivered at a later point without constructing a new Loader.
 */
public final class PluginTypeLoader extends AsyncTaskLoader<Object>
{
    /**
     * Local reference to the receiver.  This is non-null between onStartLoading() and onReset()
     * and is used to unregister the receiver.
     */
    PluginChangeReceiver receiver = null;

    /**
     * Hard reference to the most recently delivered data, so that it can be delivered again when loading restarts.
     */
    private Map data = null;

    /**
     * Compared with the current resources on each start; a change forces a reload even when data
     * is already cached.
     */
    private final DisplayConfigTracker resourceWatcher = new DisplayConfigTracker();

    /**
     * The plug-in type, which is either {@code 0} or {@code 1}.
     */
    private final int type;

    /**
     * Constructs the loader, which queries for the installed plug-ins of the given type.
     *
     * @param context application context, must not be null.  The Loader stores the hard-reference to that context for the duration of its lifetime.
     * @param type Must be either {@code 0} or {@code 1}.
     * @throws IllegalArgumentException if {@code type} is unknown.
     */
    public PluginTypeLoader(final Context context, final int type)
    {
        super(context);

        if ((0 != type) && (1 != type))
            throw new IllegalArgumentException(String.format("Type %d is unknown", type));
        this.type = type;
    }

    /**
     * Called when there is new data to deliver.  This method stores a hard reference to the data for later use, and then
     * delivers the data if the loader is started.
     * <p>
     * This method should only be accessed by the UI thread.
     *
     * @param data the data to deliver.
     */
    private void deliverData(final Map data)
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        // A null result neither replaces the cached map nor reaches the superclass, so earlier
        // data stays available for redelivery.
        if (null != data)
        {
            this.data = data;

            // While stopped, the map is only cached; onStartLoading delivers it later.
            if (isStarted())
            {
                super.deliverResult(this.data);
            }
        }
    }//End deliverData()

    @Override
    public final void deliverResult(final Object data)
    {
        deliverData((Map)data);
    }

    /**
     * @return the installed plug-ins of this loader's type.
     */
    @Override
    public final Object loadInBackground()
    {
    	// Only 0 and 1 reach here, as the constructor rejects every other type.
    	if (PluginTypeLoader.this.type == 0)
    	{
    		return LocaleApplication.getManager(getContext()).getPlugins(0);
    	}
    	return LocaleApplication.getManager(getContext()).getPlugins(1);
    }//End loadInBackground()

    @Override
    protected final void onStartLoading()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        if (null != data)
        {
            /*
             * Deliver the previously loaded data again.
             */
            deliverData(data);
        }

        // The null check keeps repeated starts from registering a second receiver; only senders
        // holding the internal permission can reach it.
        if (null == receiver)
        {
            receiver = new PluginChangeReceiver(this);

            getContext().registerReceiver(receiver, new IntentFilter(LocaleApplication.getManager(getContext()).getRegistryChangedAction()), "com.soldevo.locale.permission.INTERNAL", null);
        }

        /*
         * Start the loading if the content changed, if there isn't already data or if the configuration has changed.
         */
        final boolean configChanged = resourceWatcher.hasConfigChanged(getContext().getResources());

        // configChanged is computed before this test, so the tracker is consulted on every start
        // rather than only when the first two tests are false; any one of the three forces a fresh
        // query.
        if (takeContentChanged() || (null == data) || configChanged)
        {
            forceLoad();
        }
    }//End onStartLoading()

    @Override
    protected final void onStopLoading()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }
        cancelLoad();
    }//End onStopLoading()

    @Override
    protected final void onReset()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        /*
         * First, stop loading
         */
        onStopLoading();

        /*
         * Unregister the receiver
         */
        if (null != receiver)
        {
            // Clearing the field after unregistering makes a broadcast already queued for the old
            // receiver fail its identity check in PluginChangeReceiver.
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }

        /*
         * Release the data
         */
        data = null;

        super.onReset();
    }//End onReset()
}//End PluginTypeLoader
