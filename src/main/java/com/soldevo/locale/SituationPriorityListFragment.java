/*
 * Lists situations in priority order through a SimpleCursorAdapter fed by loader 0, inside a
 * TouchInterceptor list whose drop listener is this fragment. A drop calls reprioritize, which
 * unbinds the cursor, hides the list and starts ReprioritizeTask with the moved positions. The
 * next load result binds the new cursor and shows the list again.
 */
package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.music.TouchInterceptor;
import com.android.music.TouchInterceptor.DropListener;

/**
 * Displays a list of situations in priority order.
 */
public final class SituationPriorityListFragment extends AbstractListFragment implements ResultCallback, DropListener
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_activity_priority_situation_list, container, false);
		LocaleHelper.assignViewIds(view);
		return view;
	}

	@Override
	public Loader createResult(int id, Bundle args)
	{
		switch(id)
		{
			case 0:
			{
				// The query leaves out rows whose priority is 2147483647 and sorts ascending,
				// matching the list ReprioritizeTask rebuilds, so list positions are its indexes.
				return new CursorLoader(getActivity().getApplicationContext(),
						 SituationUris.CONTENT_URI,
						 new String[] { "_id", //$NON-NLS-1$
										"name", //$NON-NLS-1$
										"priority" }, //$NON-NLS-1$
						 
						 String.format("%s != ?", "priority"), //$NON-NLS-1$ //$NON-NLS-2$
						 new String[] { Long.toString(2147483647L) },
						 
						 "priority ASC" //$NON-NLS-1$
				);
			}
			default:
			{
				// Only loader id 0 is created, and any other id fails fast.
				throw new AssertionError();
			}
		}
	}

	/**
	 * Callback from the drag-and-drop list view when a situation is moved.
	 */
	@Override
	public void reprioritize(final int from, final int to)
	{
		trackView("Home: Reprioritize situations"); //$NON-NLS-1$

		((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
		// The empty text is cleared while the list is hidden, and reportResultWithData sets it
		// again.
		setEmptyText(null);
		super.setListShown(false);
		
		// The positions are passed as (to, from), the task constructor's order, which is the
		// reverse of this method's parameters.
		new ReprioritizeTask(this, to, from).execute();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The layout's list view must be a TouchInterceptor, or this cast throws
		// ClassCastException.
		TouchInterceptor listView = (TouchInterceptor) view.findViewById(android.R.id.list);
		listView.setDropListener(this);
		listView.setItemsCanFocus(true);
	}

	@Override
	public void reportResult(Loader loader)
	{
		switch(loader.getId())
		{
			// When loader 0 reports without data, the adapter is given a null cursor.
			case 0:
			{
				((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
				return;
			}
			default:
			{
				throw new AssertionError();
			}
		}
	}

	@Override
	public void reportResultWithData(Loader loader, Object data)
	{
		Cursor result = (Cursor) data;
		switch(loader.getId())
		{
			case 0:
			{
				setEmptyText(getString(R.string.home_list_nosituations));
				// The list fades in only while the fragment is resumed; otherwise it appears
				// without animation.
				if (isResumed()) super.setListShown(true); else super.setListShownNoAnimation(true);
				((SimpleCursorAdapter)getListAdapter()).changeCursor(result);
				return;
			}
			default:
			{
				throw new AssertionError();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor, and only the name column is bound, to text1.
		setListAdapter(new SimpleCursorAdapter(getActivity(), R.layout.list_item_priority, null, new String[] { "name" }, //$NON-NLS-1$
				new int[] { R.id.text1 }, 0));
		super.setListShown(false);

		// The list stays hidden until loader 0 delivers its first result.
		getLoaderManager().initLoader(0, null, this);
	}
}
