package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the postal addresses of the user's profile and geocodes them.
 */
public final class PostalAddressLoader extends AsyncTaskLoader<Object> {

	/**
	 * The result is an ArrayList of SerializablePair holding a PlaceSearchResult and the Integer
	 * address type.
	 */
	public PostalAddressLoader(Context context) {
		super(context);
	}// end constructor

	/**
	 * This list is null if it is not yet loaded. If there are no results, this
	 * List will be empty.
	 */
	/* package */ArrayList	addresses	= null;

	/**
	 * Receiver that informs this Loader when a change has occurred in the
	 * connectivity.
	 */
	/* package */BroadcastReceiver	connectivityReceiver	= null;

	/**
	 * This comparator is used to sort by address type, and then by address
	 */
	private final PostalAddressComparator	ADDRESS_COMPARATOR	= new PostalAddressComparator();

	/**
	 * Column 0 is the contact lookup key.
	 */
	private static final String[] PROJECTION_LOOKUP_ONLY = new String[] {

		//0: The unique lookup key for the contact
		ContactsContract.Contacts.LOOKUP_KEY,
	};

	private static final String[] PROJECTION_LOOKUP = PROJECTION_LOOKUP_ONLY;

	private static final String[] PROJECTION_DATA_ONLY = new String[] {

		//Address
		ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,

		//Address type
		ContactsContract.CommonDataKinds.StructuredPostal.TYPE
	};

	private static final String[] PROJECTION_DATA = PROJECTION_DATA_ONLY;

	/**
	 * Selection for the mime type
	 */
	private static final String SELECTION_MIMETYPE = String.format("%s = ?", ContactsContract.Data.MIMETYPE); //$NON-NLS-1$ 

	private static final String[] MIMETYPE_ARGS = new String[] {

		//Mimetype
		android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
	};

	/**
	 * Stores the addresses and delivers them if the Loader is started.
	 */
	private void deliverAddresses(ArrayList addresses) {
		// The addresses field is only written on the main thread.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		this.addresses = addresses;
		/*
		 * Only deliver the result if the Loader is started.
		 */
		if (isStarted()) {
			super.deliverResult(this.addresses);
		}
	}// end deliverAddresses()

	/**
	 * 
	 * @return NonNull
	 */
	private ArrayList queryAddresses() {

		// Reads profile rows for their lookup keys, then each profile's postal data rows, and
		// geocodes every address. This runs on the loader's background thread.
		Cursor profileCursor = null;
		final ArrayList resultList = new ArrayList(); // SerializablePair<PlaceSearchResult, StructuredPostal type>

		try {
			/*
			 * Query the ContactsContract.Profile Table.
			 */
			profileCursor = getContext().getContentResolver().query(	ContactsContract.Profile.CONTENT_URI, 
																PROJECTION_LOOKUP, 
																null,
																null, 
																null);
			DatabaseUtils.dumpCursorToString(profileCursor);

			//Get the column indexes
			final int LOOKUP_INDEX = profileCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);

			// Positions before the first row so the loop's first moveToNext lands on row 0.
			profileCursor.moveToPosition(-1);
			//Loop through the Profile rows
			while (profileCursor.moveToNext()) {

				Cursor dataCursor = null;
				try {

					//Get the data table URI
					final String lookupString = profileCursor.getString(LOOKUP_INDEX);
					// Builds the lookup URI plus the lookup key plus the data directory, giving
					// that contact's data rows.
					final Uri dataUri = Uri.withAppendedPath(Uri.withAppendedPath(	ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupString),
															ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

					/*
					 * Query the ContactsContract.Contacts.Data Table.
					 */
					dataCursor = getContext().getContentResolver().query(dataUri, PROJECTION_DATA, SELECTION_MIMETYPE, MIMETYPE_ARGS, null);

					DatabaseUtils.dumpCursorToString(dataCursor);

					//Get the column indexes
					final int ADDRESS_INDEX = dataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
					final int TYPE_INDEX = dataCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);

					dataCursor.moveToPosition(-1);
					//Loop through each address
					while (dataCursor.moveToNext()) {
						// Addresses whose geocode status is not OK are dropped, so every kept
						// result has a first place to read below.
						final PlaceSearchResult result = LocaleHelper.geocodeByName(getContext(), dataCursor.getString(ADDRESS_INDEX));

						if (PlaceStatus.OK != result.getStatusCode()) {
							continue;
						}
						// The type is boxed so duplicates can be matched with equals.
						resultList.add(new SerializablePair(result, Integer.valueOf(dataCursor.getInt(TYPE_INDEX))));
					}//end foreach
				} finally {
					// Closed per profile row, even if geocoding throws.
					if (null != dataCursor) {
						dataCursor.close();
					}
				}// end finally
			}//end foreach
		} finally {
			if (null != profileCursor) {
				profileCursor.close();
			}
		}// end finally

		/*
		 * Sort the addresses by type, and then by address
		 */
		Collections.sort(resultList, ADDRESS_COMPARATOR);

		/*
		 * Iterate through the list and remove the duplicates. The dups will be adjacent
		 */
		for (int x = 0; x < resultList.size(); x++) {
			final SerializablePair pair1 = (SerializablePair) resultList.get(x);
			final PlaceDetails detail1 = ((PlaceSearchResult) ((SerializablePair) resultList.get(x)).first).getPlaces().get(0);

			for (int y = x + 1; y < resultList.size(); y++) {
				final SerializablePair pair2 = (SerializablePair) resultList.get(y);
				final PlaceDetails detail2 = ((PlaceSearchResult) ((SerializablePair) resultList.get(y)).first).getPlaces().get(0);

				if (pair1.second.equals(pair2.second)) {
					if ((detail1.getLatitudeE6() == detail2.getLatitudeE6()) && (detail1.getLongitudeE6() == detail2.getLongitudeE6())) {
						resultList.remove(y);
						// Removal shifts later items left, so the same index is checked again.
						y--;
					}// end else
				}// end if
			}// end for
		}// end for

		return new ArrayList(resultList);
	}// end queryAddresses()

	@Override
	public final void deliverResult(Object addresses) {
		deliverAddresses((ArrayList) addresses);
	}// end deliverResult()

	/*
	 * NOTE: This method SHOULD NOT inspect the results from deliverResult() at
	 * all.
	 */
	@Override
	public final Object loadInBackground() {
		// No main-thread guard here; the result is handed back through deliverResult.
		return queryAddresses();
	}// end loadInBackground()

	@Override
	protected final void onStartLoading() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Register a connectivity receiver if not already registered.
		 */
		if (null == connectivityReceiver) {
			// Reloads when connectivity arrives and nothing has been loaded, so addresses can load
			// once geocoding becomes reachable.
			connectivityReceiver = new PostalAddressConnectivityReceiver(this);
			getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")); //$NON-NLS-1$
		}

		if (null != addresses) {
			// Cached addresses are delivered first; an empty list counts as loaded.
			deliverAddresses(addresses);
		}

		/*
		 * Load if the content changed or there is no data yet
		 */
		if (takeContentChanged() || (null == addresses)) {
			forceLoad();
		}
	}// end onStartLoading()

	@Override
	protected final void onStopLoading() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Cancel any pending load
		 */
		cancelLoad();
	}// end onStopLoading()

	@Override
	protected final void onReset() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Stop this Loader
		 */
		onStopLoading();

		/*
		 * Unregister the receiver so this Loader no longer receives broadcasts.
		 */
		if (null != connectivityReceiver) {
			// Clearing the field makes a late broadcast to the old receiver a no-op.
			getContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		/*
		 * Release the addresses
		 */
		addresses = null;

		super.onReset();
	}// end onReset()
}// end class
