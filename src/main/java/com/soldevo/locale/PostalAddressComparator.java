package com.soldevo.locale;

import android.content.res.Resources;
import android.provider.ContactsContract;

import java.util.Comparator;

/**
 * Orders address pairs by postal address type label, then by address.
 */
final class PostalAddressComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		// Get the inputs
		final SerializablePair pair1 = (SerializablePair) object1;
		final SerializablePair pair2 = (SerializablePair) object2;
		// Types are compared by their platform label text in the current locale, not by numeric
		// type. For example, a home entry sorts before a work entry when the labels read "Home"
		// and "Work".
		final Resources res = Resources.getSystem();

		/*
		 * Compare based on the postal address type
		 */
		int compareResult = res.getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(((Integer) pair1.second).intValue()))
								.compareTo(res.getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(((Integer) pair2.second).intValue())));

		/*
		 * If two types match, compare formatted address
		 */
		if (0 == compareResult) {
			// Only the first place of each result is compared, matching what the duplicate check
			// reads.
			final PlaceDetails pd1 = (PlaceDetails) ((PlaceSearchResult) pair1.first).getPlaces().get(0);
			final PlaceDetails pd2 = (PlaceDetails) ((PlaceSearchResult) pair2.first).getPlaces().get(0);

			compareResult = pd1.getAddress().compareTo(pd2.getAddress());
		}

		return compareResult;
	}// end compare()

}// end class
