/*
 * Shows situations in priority order as rows added by hand to a vertical LinearLayout, built from
 * the cursor of loader 0. Every row and its icon share one SituationDragHandler and carry the
 * situation id as tags, and positions records each id's cursor index. reprioritize stops the
 * loader, hides the content and runs ReprioritizeHoneycombTask. When the task ends it starts the
 * loader again, and the next result rebuilds every row in reportResultWithData.
 */
package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * An honeycomb-optimized list of situations with drag handlers
 */
public final class SituationListHoneycombFragment extends ContentLoadingFragment implements ResultCallback
{
	/**
	 * Null until onCreateView assigns it, and reportResultWithData adds its rows to it.
	 */
	LinearLayout itemsLayout = null;

	// Maps each situation id to its cursor position
	final HashMap<Long, Integer> positions = new HashMap<Long, Integer>();

	/**
	 * Returns the name of the drag event's action.
	 */
	static String dragActionToString(final DragEvent event)
	{
		// Any action not listed maps to UNKNOWN, so the result is never null.
		String actionName;
		switch(event.getAction())
		{
			case DragEvent.ACTION_DRAG_STARTED:
				actionName = "ACTION_DRAG_STARTED"; //$NON-NLS-1$
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				actionName = "ACTION_DRAG_LOCATION"; //$NON-NLS-1$
				break;
			case DragEvent.ACTION_DROP:
				actionName = "ACTION_DROP"; //$NON-NLS-1$
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				actionName = "ACTION_DRAG_ENDED"; //$NON-NLS-1$
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				actionName = "ACTION_DRAG_ENTERED"; //$NON-NLS-1$
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				actionName = "ACTION_DRAG_EXITED"; //$NON-NLS-1$
				break;
			default:
				actionName = "UNKNOWN"; //$NON-NLS-1$
				break;
		}
		return actionName;
	}

	/**
	 * Moves the situation at position {@code from} to position {@code to}.
	 */
	static void reprioritize(final SituationListHoneycombFragment fragment, final int from, final int to)
	{
		fragment.trackView("Home: Reprioritize situations"); //$NON-NLS-1$

		// Loading is stopped so no reload replaces the rows while priorities are rewritten. The
		// task restarts the loader when it ends if the loader is not started.
		fragment.getLoaderManager().getLoader(0).stopLoading();
		// The content is hidden without animation while the task runs, and the next load result
		// shows it again.
		fragment.setContentShown(false, false);

		// The positions are passed as (to, from), the task constructor's order, which is the
		// reverse of this method's parameters.
		new ReprioritizeHoneycombTask(fragment, to, from).execute();
	}

	@Override
	public Loader createResult(int id, Bundle args)
	{
		switch(id)
		{
			case 0:
			{
				// The query leaves out rows whose priority is 2147483647 and sorts ascending, the
				// same as ReprioritizeHoneycombTask, so a row's position here is its index in the
				// task's list.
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
				// Only loader id 0 is created, and any other id fails fast.
				throw new AssertionError();
		}
	}

	@Override
	public void reportResult(Loader loader)
	{
		switch(loader.getId())
		{
			// The existing rows are left in place when loader 0 reports without data.
			case 0:
				return;
			default:
				throw new AssertionError();
		}
	}

	@Override
	public void reportResultWithData(Loader loader, Object data)
	{
		Cursor cursor = (Cursor) data;

		switch(loader.getId())
		{
			case 0:
			{
				/*
				 * Update the UI
				 */
				setContentShown(true, true);

				// The rows and the position map are cleared first, so each load replaces every row
				// instead of adding to the old ones.
				itemsLayout.removeAllViews();
				positions.clear();

				// One handler is shared by all rows and icons, and its placeholderView is appended
				// after the last row.
				final SituationDragHandler handler = new SituationDragHandler(this);

				final int idColumnIndex = cursor.getColumnIndexOrThrow("_id"); //$NON-NLS-1$
				final int nameColumnIndex = cursor.getColumnIndexOrThrow("name"); //$NON-NLS-1$

				// Moving to position -1 rewinds the cursor so the first moveToNext lands on row 0
				// whatever position it was left at.
				cursor.moveToPosition(-1); // reset

				while(cursor.moveToNext())
				{
					long priorityID = cursor.getLong(idColumnIndex);

					LinearLayout parent = itemsLayout;

					LinearLayout layout = itemsLayout;

					String itemName = cursor.getString(nameColumnIndex);

					// The row is inflated against the layout for its layout parameters but not
					// attached, and it is added after its tags are set.
					View row = getActivity().getLayoutInflater().inflate(R.layout.list_item_priority_honeycomb, layout, false);

					TextView title = (TextView) row.findViewById(R.id.text1);

					ImageView icon = (ImageView) row.findViewById(R.id.icon1);

					title.setText(itemName);

					icon.setOnTouchListener(handler);

					row.setOnDragListener(handler);

					Long idTag = priorityID;

					// The id is stored on the icon under tag_long and as the row's plain tag, so
					// either view yields it.
					icon.setTag(R.id.tag_long, idTag);
					row.setTag(idTag);

					parent.addView(row);
					
					// A row's cursor position is also its index among the added rows; for example,
					// the third row maps its id to 2. The placeholder is not in the map.
					positions.put(priorityID, cursor.getPosition());
				}
				
				itemsLayout.addView(handler.placeholderView);

				return;
			}
			default:
				throw new AssertionError();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Loader 0 is created through createResult, with this fragment receiving its results.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_activity_priority_situation_list_honeycomb, container, false);

		itemsLayout = (LinearLayout) view.findViewById(R.id.items);

		TypedValue outValue = new TypedValue();
		// The theme's listDivider attribute is resolved to a resource id and used as the divider
		// drawable between rows.
		getActivity().getTheme().resolveAttribute(android.R.attr.listDivider, outValue, true);
		
		itemsLayout.setDividerDrawable(getResources().getDrawable(outValue.resourceId));

		return view;
	}
}
