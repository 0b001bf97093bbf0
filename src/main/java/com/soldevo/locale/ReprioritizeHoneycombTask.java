/*
 * Moves one situation to a new place in the priority order on a background thread and writes the
 * whole order back. It reads all situation ids sorted by priority, leaving out rows whose priority
 * is 2147483647. It then moves the id at the source index to the target index and gives every id a
 * consecutive priority in one batch. When it ends, it starts loader 0 of
 * SituationListHoneycombFragment again, if the fragment is still added and the loader is stopped,
 * as SituationListHoneycombFragment.reprioritize leaves it.
 */
package com.soldevo.locale;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.Loader;

import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.ArrayList;

final class ReprioritizeHoneycombTask extends AsyncTask<Void, Void, Boolean>
{
	private SituationListHoneycombFragment fragment;
	private final Context context;
	private int targetPosition;
	private int sourcePosition;
	
	ReprioritizeHoneycombTask(SituationListHoneycombFragment fragment, int to, int from)
	{
		context = fragment.getActivity().getApplicationContext();
		this.fragment = fragment;
		targetPosition = to;
		sourcePosition = from;
	}
	
	private Boolean reprioritizeInBackground()
	{
		final ArrayList<Long> order = new ArrayList<Long>();
		// The counter starts at Long.MIN_VALUE so the first row's priority always wins Math.max;
		// with no rows it stays at that value.
		long highestPriority = Long.MIN_VALUE;
		Cursor result = null;
		try
		{
			// The filter and sort order match the fragment's loader query, so the indexes from the
			// list line up with the rows read here.
			result = context.getContentResolver().query(SituationUris.CONTENT_URI, 
					 new String[] { "_id", "priority" }, //$NON-NLS-1$ //$NON-NLS-2$
					 String.format("%s != ?", "priority"), //$NON-NLS-1$ //$NON-NLS-2$
					 new String[] { Long.toString(2147483647L) },
					 "priority ASC" //$NON-NLS-1$
			);
			
			final int idColumnIndex = result.getColumnIndexOrThrow("_id"); //$NON-NLS-1$
			final int priorityColumnIndex = result.getColumnIndexOrThrow("priority"); //$NON-NLS-1$
			
			while(result.moveToNext())
			{
				order.add(result.getLong(idColumnIndex));
				highestPriority = Math.max(highestPriority, result.getLong(priorityColumnIndex));
			}
			
		}
		finally
		{
			if(null != result)
				result.close();
		}
		
		/*
		 * When moving an item down, the target position still counts the removed item.
		 */
		order.add(targetPosition > sourcePosition ? targetPosition - 1 : targetPosition, order.remove(sourcePosition));
		
		// By now order holds the moved list; for example, ids [a, b, c, d] moved from 0 to 2
		// become [b, a, c, d], because a is removed first and then inserted at index 1.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(order.size());
		// New priorities continue above the highest one, or start at the minimum when they would reach the excluded priority
		long newPriority = highestPriority + 1 + order.size() < 2147483647L ? highestPriority + 1 : Long.MIN_VALUE;
		// Each id gets the next value in turn; for example, three rows whose highest priority is
		// 10 get 11, 12 and 13 in their new order.
		for(final long situationID : order)
		{
			ops.add(ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(SituationUris.CONTENT_URI, situationID))
					.withValue("priority", Long.valueOf(newPriority)).build()); //$NON-NLS-1$
			newPriority++;
		}

		try
		{
			// All updates go through one applyBatch call to the provider's authority, and its
			// checked exceptions are rethrown unchecked.
			context.getContentResolver().applyBatch(LocaleProvider.CONTENT_URI.getAuthority().toString(), ops);
		}
		catch(final RemoteException e)
		{
			throw new RuntimeException(e);
		}
		catch(final OperationApplicationException e)
		{
			throw new RuntimeException(e);
		}

		// The preference value becomes the task result, and onPostExecute does not read it.
		return LocaleHelper.getPreferenceBoolean(context,
				"com.soldevo.locale.preferences.main", //$NON-NLS-1$
				"hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1"); //$NON-NLS-1$
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		return reprioritizeInBackground();
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// The reload is skipped when the fragment is no longer added.
		if(fragment.isAdded())
		{
			/*
			 * Reload the cursor with the new order.
			 */
			Loader cursorLoader =  fragment.getLoaderManager().getLoader(0);
			// Only a stopped loader is started, so a loader already running is left alone.
			if (!cursorLoader.isStarted())
				cursorLoader.startLoading();
		}
	}
}
