package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This will monitor the Android package manager
 * to keep the a list of the {@link ResolveInfo} objects 
 * it loads up to date. It will update its data and then
 * notify the Loader Manager when the underlying 
 * packages have updated or a configuration change.
 */
public final class IntentQueryLoader extends AsyncTaskLoader<Object>
{
	/**
	 * Never null or empty and holds no null element, as the constructor checks.
	 */
	final private Intent[] includes;

	/**
	 * May be null, and then nothing is excluded.
	 */
	final private Intent resolve;

	BroadcastReceiver packageReceiver = null;
	private final DisplayConfigTracker displayConfigTracker = new DisplayConfigTracker();

	public IntentQueryLoader(final Context context, final Intent include, final Intent resolve)
	{
		this(context, new Intent[] { include }, resolve);
	}
	
	/**
	 * Rejects a null context, null or empty includes, or a null element with
	 * IllegalArgumentException.
	 */
	public IntentQueryLoader(final Context context, final Intent[] includes, final Intent resolve)
	{
		super(context);

		if (context == null)
		{
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		if (includes == null)
		{
			throw new IllegalArgumentException("includes cannot be null"); //$NON-NLS-1$
		}
		
		if (includes.length == 0)
		{
			throw new IllegalArgumentException("includes cannot be empty"); //$NON-NLS-1$
		}
		
		for (final Intent include : includes)
		{
			if (null == include)
			{
				throw new IllegalArgumentException("includes cannot contain null elements"); //$NON-NLS-1$
			}
		}

		/*
		 * resolve may be null, in which case nothing is excluded
		 */

		this.includes = includes;
		this.resolve = resolve;
	}

	/**
	 * Queries the activities matching include that are exported, enabled,
	 * accessible to this package and not matched by resolve.
	 * 
	 * @return the matching {@link ResolveInfo} objects sorted by display name
	 */
	public static List/* <ResolveInfo> */queryActivities(final Context context, final Intent include, 
			final Intent resolve)
	{

		if (context == null)
		{
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		if (include == null)
		{
			throw new IllegalArgumentException("intent cannot be null"); //$NON-NLS-1$
		}

		final PackageManager pm = context.getPackageManager();
		

		final List<ResolveInfo> excludes;

		if (resolve == null)
		{
			excludes = null;
		}
		else
		{
			// Activities that resolve would also start are dropped below when name and package
			// both match.
			excludes = pm.queryIntentActivities(resolve, PackageManager.GET_ACTIVITIES);
		}
		
		final List/* <ResolveInfo> */results = new LinkedList/* <ResolveInfo> */();

		final List<ResolveInfo> includes = pm.queryIntentActivities(include, PackageManager.GET_ACTIVITIES);

		boolean matched = false;
		ResolveInfo zprime;
		ResolveInfo z;
		final Iterator<ResolveInfo> includesIterator = includes.iterator();
		Iterator<ResolveInfo> excludesIterator;
		while (includesIterator.hasNext())
		{
			zprime = includesIterator.next();

			// Only exported, enabled activities of enabled applications are kept.
			if (!zprime.activityInfo.exported)
			{
				continue;
			}
			
			if (!zprime.activityInfo.enabled)
			{
				continue;
			}
			
			if (!zprime.activityInfo.applicationInfo.enabled)
			{
				continue;
			}
			
			// skip activities protected by a permission this package does not hold
			if (null != zprime.activityInfo.permission)
			{
				// Checked against this package's name, so the list holds only activities it is
				// allowed to start.
				if (pm.checkPermission(zprime.activityInfo.permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
				{
					continue;
				}
			}

			/*
			 * Skip activities that also appear in the excludes
			 */
			if (excludes != null)
			{
				// Reset for each activity. One name-and-package match anywhere in excludes drops
				// it.
				matched = false;
				excludesIterator = excludes.iterator();
				while (excludesIterator.hasNext())
				{
					z = excludesIterator.next();

                    if (   zprime.activityInfo.name.equals(z.activityInfo.name)
                        && zprime.activityInfo.packageName.equals(z.activityInfo.packageName))
                    {
                        matched = true;
                    }
				}

				if (!matched)
				{
					results.add(zprime);
				}
			}
			else
			{
				results.add(zprime);
			}
		}

		// Sorted by display label as loaded through the package manager.
		Collections.sort(results, new ResolveInfo.DisplayNameComparator(pm));

		return results;
	}

	/**
	 * The last loaded list of {@link ResolveInfoItem} objects.
	 */
	private List cachedResults = null;

	/**
	 * Keeps the list for the next start. A result arriving after reset instead unregisters the
	 * package receiver and is not delivered.
	 */
	private void setResult(final List/*<ResolveInfoItem>*/ includes)
	{

		cachedResults = includes;

		if (isReset())
		{
			if (packageReceiver != null)
			{
				getContext().unregisterReceiver(packageReceiver);
				packageReceiver = null;
			}
		}
		else if (isStarted())
		{
			super.deliverResult(cachedResults);
		}
	}

	@Override
	public final void deliverResult(final Object data)
	{

		setResult((List/*<ResolveInfoItem>*/) data);
	}

	@Override
	public final Object loadInBackground()
	{
		final PackageManager pm = getContext().getPackageManager();

		final List /*<ResolveInfoItem>*/ includes = new LinkedList /*<ResolveInfoItem>*/ ();

		// A single query is already sorted by queryActivities, so items are wrapped in that order.
		if (1 == this.includes.length)
		{

			for (final Intent include : this.includes)
			{
				final List<ResolveInfo> filtered = IntentQueryLoader.queryActivities(getContext(), include, resolve);

				for (final ResolveInfo info : filtered)
				{
					includes.add(new ResolveInfoItem(pm, info));
				}
			}
		}
		else
		{
			/*
			 * Several queries: merge them and sort the merged list again
			 */
			final List<ResolveInfo> discovered = new LinkedList<ResolveInfo>();
			for (final Intent include : this.includes)
			{
				final List<ResolveInfo> filtered = queryActivities(getContext(), include, resolve);

				for (final ResolveInfo info : filtered)
				{
					discovered.add(info);
				}
			}
			
			// Each list was sorted on its own, so the merged list needs one more sort to
			// interleave them by name.
			Collections.sort(discovered, new ResolveInfo.DisplayNameComparator(getContext().getPackageManager()));
			
			for (final ResolveInfo info : discovered)
			{
				includes.add(new ResolveInfoItem(pm, info));
			}
		}

		// Copied into an ArrayList before delivery.
		return new ArrayList /*<ResolveInfoItem>*/ (includes);
	}

	@Override
	protected final void onStartLoading()
	{
		/*
		 * Hand back previous result if it exists
		 */
		if (cachedResults != null)

		{
			setResult(cachedResults);
		}

		/*
		 * Register for package changes if not yet registered
		 */
		if (packageReceiver == null)

		{

			packageReceiver = new PackageChangeReceiver(this);

			{
				// The package data scheme is needed because package broadcasts carry a package:
				// data URI, and a filter with actions alone would not match them.
				final IntentFilter units = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);

				units.addAction(Intent.ACTION_PACKAGE_ADDED);

				units.addAction(Intent.ACTION_PACKAGE_REMOVED);

				units.addAction(Intent.ACTION_PACKAGE_CHANGED);

				units.addDataScheme("package"); //$NON-NLS-1$

				getContext().registerReceiver(packageReceiver, units);
			}

			/*
			 * Behavior for SD-Card items
			 */
			{
				// A separate filter with no data scheme, since these broadcasts carry no package
				// URI.
				final IntentFilter sdMedia = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);

				sdMedia.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);

				getContext().registerReceiver(packageReceiver, sdMedia);
			}
		}

		// Evaluated before the condition below so the tracker records the current configuration on
		// every start, not only when nothing else forces a reload.
		final boolean changed = displayConfigTracker.hasConfigChanged(getContext().getResources());

		/*
		 * Reload on content change, missing data or display configuration change
		 */
		if (takeContentChanged() || cachedResults == null || changed)

		{
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected final void onReset()
	{
		super.onReset();

		cancelLoad();

		cachedResults = null;

		// Unregistering and clearing the field makes the old receiver ignore any broadcast still
		// queued.
		if (packageReceiver != null)

		{
			getContext().unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
	}
}
