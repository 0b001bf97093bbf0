package com.soldevo.locale;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List of contacts to choose from.
 */
public final class EditContactFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Object>, PluginConfiguration
	{
		/**
		 * Extra used to pass from the Activity to the Loader a String representing the text to
		 * filter off of.
		 */
		static final String EXTRA_STRING_FILTER = EditContactFragment.class.getName() + ".extra.STRING_FILTER"; //$NON-NLS-1$

		/**
		 * Extra used to keep instance state of the selected contact.
		 */
		private static final String EXTRA_SELECTED_CONTACT_ID = EditContactFragment.class.getName() + ".extra.SELECTED_CONTACT_ID"; //$NON-NLS-1$
		/**
		 * Extra used to keep instance state of the selected contact.
		 */
		private static final String EXTRA_SELECTED_CONTACT_NAME = EditContactFragment.class.getName() + ".extra.SELECTED_CONTACT_NAME"; //$NON-NLS-1$

		/**
		 * Projection for the cursor of all contacts.
		 */
		private static final String[] CONTACT_PROJECTION = new String[]
			{ Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts._ID };

		/**
		 * Statement for selecting only contacts with phone numbers.
		 */
		private static final String SELECTION_HAS_PHONE = String.format("%s = ?", Contacts.HAS_PHONE_NUMBER); //$NON-NLS-1$

		/**
		 * Arguments form {@link #SELECTION_HAS_PHONE}.
		 */
		private static final String[] SELECTION_ARGS = new String[]
			{ Integer.toString(1) };

		/**
		 * Sort order in which to display results.
		 */
		private static final String SORT_ORDER = String.format("%s COLLATE LOCALIZED ASC", Contacts.DISPLAY_NAME); //$NON-NLS-1$

		/**
		 * Adapter used to display contacts.
		 */
		private ContactCursorAdapter contactAdapter = null;

		/**
		 * Lookup key for the contact.
		 */
		private String lookupKey;

		/**
		 * Name for the contact.
		 */
		private String displayName;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
			{
				final View root = inflater.inflate(R.layout.fragment_activity_edit_contact_list, container, false);

				LocaleHelper.assignViewIds(root);

				return root;
			}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public Loader<Object> onCreateLoader(final int id, final Bundle args)
			{
				// Only loader ID 0 exists. It serves both the first load and the filter restarts
				// from ContactQueryProvider.
				switch (id)
					{
						case 0:
							{
								// args is null from initLoader, which gives the unfiltered list.
								final String filter = (args != null) ? args.getString(EXTRA_STRING_FILTER) : null;

								final Uri contactQueryUri;

								if (null == filter)
									{
										contactQueryUri = Contacts.CONTENT_URI;
									}
								else
									{
										// Encoding keeps spaces or slashes in the filter inside a
										// single path segment.
										contactQueryUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
									}

								// Both the full and the filtered query keep only contacts that
								// have a phone number.
								return (Loader) new CursorLoader(getActivity().getApplicationContext(),
										contactQueryUri,
										CONTACT_PROJECTION,
										SELECTION_HAS_PHONE,
										SELECTION_ARGS,
										SORT_ORDER);
							}
						default:
						{
							// Any other ID means a loader was requested that this fragment never
							// starts.
							throw new AssertionError();
						}
					}
			}

		@Override
		public void onListItemClick(final ListView l, final View v, final int position, final long id)
			{
				super.onListItemClick(l, v, position, id);

				// An invalid position clears the selection, so writeToIntent then reports nothing
				// to save.
				if (AdapterView.INVALID_POSITION == position)
					{
						lookupKey = displayName = null;
					}
				else
					{
						lookupKey = contactAdapter.getLookupKeyAt(position);
						// The name is read from the row view, which relies on the single-choice
						// row being a TextView.
						displayName = ((TextView) v).getText().toString();
					}
			}

		@Override
		public void onLoaderReset(final Loader<Object> loader)
			{
				contactAdapter.swapCursor(null);
			}

		@Override
		public void onLoadFinished(final Loader<Object> loader, final Object data)
			{
				/*
				 * Swap the new cursor in.
				 */
				contactAdapter.swapCursor((Cursor) data);

				/*
				 * Show the list, animated only when resumed.
				 */
				if (isResumed())
					{
						setListShown(true);
					}
				else
					{
						setListShownNoAnimation(true);
					}

				getListView().requestFocus();

				// The no-contacts dialog appears only when the unfiltered list is empty, so a
				// filter that matches nothing does not raise it. The tag lookup keeps repeated
				// loads from adding a second dialog.
				if (!getListView().hasTextFilter() && ((Cursor) data).getCount() == 0 && (null == getFragmentManager().findFragmentByTag(NoContactsDialogFragment.class.getName())))
					{
						getFragmentManager().beginTransaction().add(new NoContactsDialogFragment(), NoContactsDialogFragment.class.getName()).commit();
					}

				// This restores the check mark for a stored contact, and is skipped when the list
				// is empty.
				if (null != lookupKey && ((Cursor) data).moveToFirst())
					{
						final Uri resultUri;

						try
							{
								// lookupContact resolves the stored key to a current contact URI.
								// Its last path segment is the contact ID, which is compared with
								// the adapter's item IDs below.
								resultUri = Contacts.lookupContact(getActivity().getContentResolver(), Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
							}
						catch (final IllegalArgumentException e)
							{
								/*
								 * The stored lookup key is no longer valid.
								 */
								lookupKey = displayName = null;
								return;
							}

						if (null != resultUri)
							{
								final int itemCount = contactAdapter.getCount();

								/*
								 * Select the list item
								 */
								for (int x = 0; x < itemCount; x++)
									{
										if (contactAdapter.getItemId(x) == Long.parseLong(resultUri.getLastPathSegment().toString()))
											{
												getListView().setItemChecked(x, true);
												/*
												 * Scroll to the list item as well.
												 */
												getListView().setSelection(x);
												return;
											}
									}
							}
					}
			}

		@Override
		public boolean writeToIntent(final Intent intent)
			{
				// With no chosen contact nothing is written, and false is returned.
				if (null != lookupKey)
					{
						intent.putExtra("com.soldevo.locale.intent.extra.BLURB", displayName); //$NON-NLS-1$

						final Bundle conditionBundle = new Bundle();
						conditionBundle.putString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", lookupKey); //$NON-NLS-1$
						intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", conditionBundle); //$NON-NLS-1$

						return true;
					}

				return false;
			}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState)
			{
				super.onActivityCreated(savedInstanceState);

				/*
				 * Initialize the adapter. The cursor is swapped in when loading is finished.
				 */
				contactAdapter = new ContactCursorAdapter(getActivity());
				contactAdapter.setFilterQueryProvider(new ContactQueryProvider(this));

				setListAdapter(contactAdapter);

				/*
				 * Hide the list until the loader finishes.
				 */
				setListShown(false);

				final Bundle conditionBundle = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$

				if (null != conditionBundle)
					{
						try
							{
								// An invalid incoming bundle stops the activity with a
								// RuntimeException instead of loading a bad key.
								ContactCondition.getInstance(getActivity().getPackageName()).checkBundle(conditionBundle);
							}
						catch (final BundleException e)
							{
								throw new RuntimeException(e);
							}

						lookupKey = conditionBundle.getString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY"); //$NON-NLS-1$
						displayName = getActivity().getIntent().getStringExtra("com.soldevo.locale.intent.extra.BLURB"); //$NON-NLS-1$
					}
				// Saved state is applied after the intent, so a choice made before recreation wins
				// over the original condition.
				if (null != savedInstanceState)
					{
						lookupKey = savedInstanceState.getString(EXTRA_SELECTED_CONTACT_ID);
						displayName = savedInstanceState.getString(EXTRA_SELECTED_CONTACT_NAME);
					}

				// The loader starts last, once lookupKey is known, because onLoadFinished uses it
				// to re-check the stored contact.
				getLoaderManager().initLoader(0, null, this);
			}

		@Override
		public void onSaveInstanceState(final Bundle outState)
			{
				super.onSaveInstanceState(outState);
				outState.putString(EXTRA_SELECTED_CONTACT_ID, lookupKey);
				outState.putString(EXTRA_SELECTED_CONTACT_NAME, displayName);
			}
	}
