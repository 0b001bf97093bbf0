/*
 * Lets the user choose a calendar event state from a spinner and, for the title-based states, type
 * an event title with suggestions drawn from calendar events, then writes that choice into the
 * intent's condition bundle. newInstance stores the starting title and type as arguments.
 * onCreateView inflates the layout and caches the spinner and text field, and onViewCreated,
 * writeToIntent and onItemSelected all depend on them, so onCreateView must run first. Spinner
 * positions are turned into state string resources through LocaleHelper, so the code never depends
 * on where a state sits in the array.
 */
package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

/*
 * Edit fragment for the calendar event condition: all events, events matching a title, or events
 * containing a title.
 */
public final class EditCalendarEventFragment extends Fragment implements AdapterView.OnItemSelectedListener, PluginConfiguration
	{
		/**
		 * Both argument keys start with the class name, which keeps them apart from other keys in
		 * the same Bundle.
		 */
		private static final String EXTRA_EVENT_NAME = EditCalendarEventFragment.class.getName() + ".arg.STRING_EVENT_NAME";
		private static final String EXTRA_EVENT_TYPE = EditCalendarEventFragment.class.getName() + ".arg.STRING_EVENT_TYPE";
		
		/**
		 * Either value may be null. A null type selects the all-events state in onViewCreated, and
		 * a type other than "exact" or "contains" leaves the spinner where it was.
		 */
		public static EditCalendarEventFragment newInstance(final String calendarEventName, final String calendarEventType)
			{
				final Bundle args = new Bundle();
				args.putString(EXTRA_EVENT_NAME, calendarEventName);
				args.putString(EXTRA_EVENT_TYPE, calendarEventType);
				final EditCalendarEventFragment f = new EditCalendarEventFragment();
				f.setArguments(args);
				return f;
			}

		/**
		 * Set in onCreateView and null before it; writeToIntent reads the selected position from
		 * here.
		 */
		private Spinner mStateSpinner = null;

		/**
		 * Set in onCreateView; its visibility follows the spinner state.
		 */
		private AutoCompleteTextView mTitleInput = null;

		public EditCalendarEventFragment()
			{
				// Required empty public constructor
			}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
			{
				super.onCreateView(inflater, container, savedInstanceState);

				final View root = inflater.inflate(R.layout.fragment_activity_edit_calendar_event, container, false);

				mStateSpinner = (Spinner) root.findViewById(R.id.spinner);
				mTitleInput = (AutoCompleteTextView) root.findViewById(R.id.text1);

				return root;
			}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState)
			{
				// The listener is registered before the initial selection below, so that selection
				// also reaches onItemSelected and shows or hides the title input.
				mStateSpinner.setOnItemSelectedListener(this);

				/*
				 * Initialize the adapter that suggests event titles.
				 */
				final CursorListAdapter adapter = new CursorListAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]
					{ CalendarContract.Events.TITLE }, new int[]
					{ android.R.id.text1 });

				adapter.initialize();
				// Typing in the title field runs CalendarTitleQueryProvider with the typed text,
				// so the suggestions are the distinct titles of non-free events that contain it.
				adapter.setFilterQueryProvider(new CalendarTitleQueryProvider(getActivity().getContentResolver()));

				mTitleInput.setAdapter(adapter);

				// Arguments are applied only on first creation. When there is saved state they are
				// skipped, so they don't replace what the user had entered.
				if (null == savedInstanceState)
					{
						final String calendarEventName = getArguments().getString(EXTRA_EVENT_NAME);
						final String calendarEventType = getArguments().getString(EXTRA_EVENT_TYPE);

						if (null != calendarEventName)
							{
								mTitleInput.setText(calendarEventName);
							}

						// Maps the stored type to a spinner state: null gives all events, "exact"
						// gives matching, and "contains" gives containing. Each branch passes the
						// states array and a state's string resource to
						// LocaleHelper.getTypedArrayIndex to get the position.
						if (null == calendarEventType)
							{
								mStateSpinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(),
										R.array.calendar_event_states,
										R.string.calendar_event_spinner_all_events));
							}
						else if ("exact".equals(calendarEventType))
							{
								mStateSpinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(),
										R.array.calendar_event_states,
										R.string.calendar_event_spinner_events_matching));
							}
						else if ("contains".equals(calendarEventType))
							{
								mStateSpinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(),
										R.array.calendar_event_states,
										R.string.calendar_event_spinner_events_containing));
							}
					}
			}

		@Override
		public boolean writeToIntent(final Intent intent)
			{
				// Reuses the condition bundle already on the intent if there is one; otherwise it
				// creates one and attaches it under the same key.
				Bundle intentBundle = intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

				if (null == intentBundle)
					{
						intentBundle = new Bundle();
						intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", intentBundle);
					}

				final String type, title;

				// With no spinner selection, both the title and the type are null.
				if (AdapterView.INVALID_POSITION == mStateSpinner.getSelectedItemPosition())
					{
						title = null;
						type = null;
					}
				else
					{
						// Turns the selected position back into the state's string resource ID for
						// the comparisons below.
						final int state = LocaleHelper.getTypedResourceId(getActivity().getApplicationContext(),
								R.array.calendar_event_states,
								mStateSpinner.getSelectedItemPosition());

						if (R.string.calendar_event_spinner_events_containing == state)
							{
								type = "contains";
								title = mTitleInput.getText().toString().trim();
							}
						else if (R.string.calendar_event_spinner_events_matching == state)
							{
								type = "exact";
								title = mTitleInput.getText().toString().trim();
							}
						else
							{
								title = null;
								type = null;
							}
					}

				// A title that is empty after trimming stores null for both the title and the
				// type. For example, the containing state with the title "  " writes null and
				// null, the same as all events.
				intentBundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY", TextUtils.isEmpty(title) ? null : title);
				intentBundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", TextUtils.isEmpty(title) ? null : type);

				// Always returns true, even when both stored values are null.
				return true;
			}

		/**
		 * Any state other than all events shows the title input. The position is resolved the same
		 * way as in writeToIntent.
		 */
		@Override
		public void onItemSelected(final AdapterView parent, final View view, final int position, final long id)
			{
				final int spinnerItem = LocaleHelper.getTypedResourceId(getActivity().getApplicationContext(),
						R.array.calendar_event_states,
						position);

				if (R.string.calendar_event_spinner_all_events == spinnerItem)
					{
						/*
						 * Hide the title input when all events are selected
						 */
						mTitleInput.setVisibility(View.GONE);
					}
				else
					{
						/*
						 * Show the title input
						 */
						mTitleInput.setVisibility(View.VISIBLE);
					}
			}

		@Override
		public void onNothingSelected(final AdapterView parent)
			{
				/*
				 * Nothing to do.
				 */
			}
	}
