/*
 * Moves one situation to a new place in the priority order on a background thread for
 * SituationPriorityListFragment. It reads the ids sorted by priority, leaving out rows whose
 * priority is 2147483647, and moves the id at the source index. It then rewrites every priority as
 * a consecutive run in one batch through the content resolver. When it ends, it starts loader 0
 * again if the fragment is still added and that loader is stopped.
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

final class ReprioritizeTask extends AsyncTask<Void, Void, Boolean>
{
	private SituationPriorityListFragment fragment;
	private final Context context;
	private int targetPosition;
	private int sourcePosition;
	
	ReprioritizeTask(SituationPriorityListFragment fragment, int to, int from)
	{
		context = fragment.getActivity().getApplicationContext();
		this.fragment = fragment;
		targetPosition = to;
		sourcePosition = from;
	}
	
	private Boolean reprioritizeInBackground()
	{
		final ArrayList<Long> order = new ArrayList<Long>();
		// The counter starts at Long.MIN_VALUE so any real priority replaces it; with no rows it
		// stays there.
		long highestPriority = Long.MIN_VALUE;
		Cursor result = null;
		try
		{
			// The filter and sort order match the fragment's loader query, so the positions from
			// the list view index this list.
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
		
		// Java evaluates arguments from left to right, so order.size() is read before order.remove
		// runs; with 4 rows, a target of 4 becomes index 3, which after removal is the end of the
		// 3-element list.
		order.add(targetPosition == order.size() ? targetPosition - 1 : targetPosition, order.remove(sourcePosition));
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(order.size());
		// New priorities continue above the highest one, or start at the minimum when they would reach the excluded priority
		long newPriority = highestPriority + 1 + order.size() < 2147483647L ? highestPriority + 1 : Long.MIN_VALUE;
		// Ids take consecutive values in their new order; for example, a highest priority of 7 and
		// two rows give 8 and 9.
		for(final long situationID : order)
		{
			ops.add(ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(SituationUris.CONTENT_URI, situationID))
					.withValue("priority", Long.valueOf(newPriority)).build()); //$NON-NLS-1$
			newPriority++;
		}

		try
		{
			// All updates go through one applyBatch call, and RemoteException or
			// OperationApplicationException is rethrown as a RuntimeException.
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

		// The preference value becomes the task result, and onPostExecute ignores it.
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
		// The reload runs only while the fragment is added, and only a stopped loader is started.
		if(fragment.isAdded())
		{
			/*
			 * Reload the cursor with the new order.
			 */
			Loader cursorLoader =  fragment.getLoaderManager().getLoader(0);
			if (!cursorLoader.isStarted())
				cursorLoader.startLoading();
		}
	}
}
