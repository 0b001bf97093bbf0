package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This loader returns a map from situation ids to sets of {@link SituationState}s, each a combination of {@link SituationState#ENABLED}, {@link SituationState#ACTIVE}, and {@link SituationState#ERROR}.
 * The query is performed from a background thread, but this loader must be used from the UI thread.
 * This loader automatically reloads when the queried content changes.
 */
public final class SituationStateLoader extends AsyncTaskLoader<Object>
{
	/**
	 * Projection for querying the situations.
	 */
	private static final String[] PLUGIN_PROJECTION = { "_id", "enabled" };

	/**
	 * Projection for querying the active metadata.
	 */
	private static final String[] SITUATION_PROJECTION = { "situation_id", "is_active" };

	/**
	 * Projection for querying the components.
	 */
	private static final String[] ERROR_PROJECTION = { "package", "activity_class", "type", "situation_id" };

	/**
	 * Selection clause for querying active situations.
	 */
	private static final String ACTIVE_SELECTION = String.format("%s != ?", "is_active");

	/**
	 * Row arguments for {@link #ACTIVE_SELECTION}.
	 */
	private static final String[] ACTIVE_SELECTION_ARGS = { Integer.toString(0) };

	/**
	 * Local reference to the receiver. This is non-null between onStartLoading() and onReset() and is used to unregister the receiver.
	 */
	SituationChangeReceiver receiver = null;

	/**
	 * Local reference to the observer. This is non-null between onStartLoading() and onReset() and is used to unregister the observer.
	 */
	private ForceLoadContentObserver observer = null;

	/**
	 * Hard reference to the most recently delivered data, so that it can be delivered again when loading restarts.
	 */
	private HashMap states = null;

	/**
	 * Constructs the loader, which queries the states of the situations.
	 * 
	 * @param context application context, must not be null. The Loader stores the hard-reference to that context for the duration of its lifetime.
	 */
	public SituationStateLoader(final Context context)
	{
		super(context);

	}
	
	/**
	 * Called when there is new data to deliver. This method stores a hard reference to the data for later use, and then
	 * delivers the data if the loader is started.
	 * <p>
	 * This method should only be accessed by the UI thread.
	 * 
	 * @param states the data to deliver.
	 */
	private void deliverStates(final HashMap states)
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		// A null result also replaces the cached map, so the next start reloads.
		this.states = states;

		if (isStarted())
		{
			super.deliverResult(this.states);
		}
	}//End deliverStates()
	
	/**
	 * Obtains the situation states by querying data.
	 *
	 * @return the situation states.
	 */
	private HashMap queryStates()
	{
		/*
		 * Situation states are represented by a map from situation id to a set of states. The initial set is either empty or ENABLED. The later queries then may add the ACTIVE or ERROR state.
		 */
		final HashMap situationStates = new HashMap();

		/*
		 * First, fill the situations based on whether they are enabled in the ContentProvider.
		 */
		Cursor cursor = null;
		try
		{
			cursor = getContext().getContentResolver().query(SituationUris.CONTENT_URI, PLUGIN_PROJECTION, null, null, null);
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
			// return the column.
			final int idIndex = cursor.getColumnIndexOrThrow("_id");
			final int enabledIndex = cursor.getColumnIndexOrThrow("enabled");

			while (cursor.moveToNext())
			{
				EnumSet enableSet;
				// Any non-zero value counts as enabled.
				if (0 == cursor.getInt(enabledIndex))
				{
					// Disabled situations still get a mutable empty set, so the later passes can
					// add ACTIVE or ERROR to them.
					enableSet = EnumSet.noneOf(SituationState.class);
				}
				else
				{
					enableSet = EnumSet.of(SituationState.ENABLED);
				}
				
				// Keys are boxed as Long; the later passes look up with Long.valueOf too, since an
				// Integer key would never equal a Long.
				situationStates.put(Long.valueOf(cursor.getLong(idIndex)), enableSet);
			}
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
				// Resetting to null means a failing query below leaves the finally block nothing
				// to close, rather than closing this cursor twice.
				cursor = null;
			}
		}

		/*
		 * Next, set the active flag.
		 */
		try
		{
			// With the argument "0" this selects rows whose is_active differs from 0.
			cursor = getContext().getContentResolver().query(SituationMetadataUris.CONTENT_URI, SITUATION_PROJECTION, ACTIVE_SELECTION, ACTIVE_SELECTION_ARGS, null);

			final int idIndex = cursor.getColumnIndexOrThrow("situation_id");

			while (cursor.moveToNext())
			{
				final Set situationState = (Set) situationStates.get(Long.valueOf(cursor.getLong(idIndex)));
				if (null != situationState)
				{
					/*
					 * There's a small chance the situation was deleted.
					 */
					situationState.add(SituationState.ACTIVE);
				}
			}
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
				cursor = null;
			}
		}

		/*
		 * Lastly, set the error flag for components whose plug-in is not in the cache of its type.
		 */
		final Map typeZeroPluginsCache = LocaleApplication.getManager(getContext()).getPlugins(0);
		// Both caches are read once before the loop rather than per row.
		final Map typeOnePluginsCache = LocaleApplication.getManager(getContext()).getPlugins(1);
		try
		{
			cursor = getContext().getContentResolver().query(ComponentColumns.componentsUri, ERROR_PROJECTION, null, null, null);
			final int packageIndex = cursor.getColumnIndexOrThrow("package");
			final int activityIndex = cursor.getColumnIndexOrThrow("activity_class");
			final int typeIndex = cursor.getColumnIndexOrThrow("type");
			final int idIndex = cursor.getColumnIndexOrThrow("situation_id");

			while (cursor.moveToNext())
			{
				String packageName = null;
				String activityName = null;
				Map pluginCache = null;
				
				packageName = cursor.getString(packageIndex);
				activityName = cursor.getString(activityIndex);
				
				// Any type other than 0 is checked against the type-1 cache.
				if (cursor.getInt(typeIndex) == 0)
				{
					pluginCache = typeZeroPluginsCache;
				}
				else
				{
					pluginCache = typeOnePluginsCache;
				}
					
				final Object flatPluginComponent = PluginComponent.flattenName(packageName, activityName);
				// A component missing from its type's plug-in cache marks its situation ERROR;
				// several such components on one situation just add the same flag again.
				if (false == pluginCache.containsKey(flatPluginComponent))
				{
					final Set situationState = (Set) situationStates.get(Long.valueOf(cursor.getLong(idIndex)));
					
					if (null != situationState)
					{
						situationState.add(SituationState.ERROR);
					}
				}
			}
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		// A shallow copy: the contained sets are the same instances built above.
		return new HashMap(situationStates);
	}

	/*
	 * Delivers the result to the superclass.
	 * <p>
	 * This method should only be accessed by the UI thread.
	 *
	 * @param data the data to deliver.
	 */
	@Override
	public final void deliverResult(final Object data)
	{
		deliverStates((HashMap) data);
	}//End deliverResult()

	/**
	 * Queries the states of the situations.
	 */
	@Override
	public final Object loadInBackground()
	{
		return queryStates();
	}//End loadInBackground()

	@Override
	protected final void onStartLoading()
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		if (null != states)
		{
			/*
			 * Deliver the previously loaded data again.
			 */
			deliverStates(states);
		}

		//Register the broadcast receiver
		if (null == receiver)
		{
			receiver = new SituationChangeReceiver(this);
			// Same plug-in-changed broadcast and permission as PluginTypeLoader; the null check
			// avoids a second registration.
			getContext().registerReceiver(receiver, new IntentFilter(LocaleApplication.getManager(getContext()).getRegistryChangedAction()), "com.soldevo.locale.permission.INTERNAL", null);	
		}
		
		if (null == observer)
		{
			// One observer covers all three URIs and their descendants, so a change to any queried
			// table triggers a reload.
			observer = new ForceLoadContentObserver();
			getContext().getContentResolver().registerContentObserver(SituationUris.CONTENT_URI, true, observer);

			getContext().getContentResolver().registerContentObserver(SituationMetadataUris.CONTENT_URI, true, observer);

			getContext().getContentResolver().registerContentObserver(ComponentColumns.componentsUri, true, observer);
		}

		/*
		 * Start the loading if the content changed or if there isn't already data.
		 */
		if (takeContentChanged() || (null == states))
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
			getContext().unregisterReceiver(receiver);
			receiver = null;
		}
		
		/*
		 * Unregister the ContentObserver
		 */
		if (null != observer)
		{
			// One call removes the observer from all three URIs it was registered on.
			getContext().getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}


		/*
		 * Release the data
		 */
		states = null;


		super.onReset();
	}//End onReset()
}//End SituationStateLoader
