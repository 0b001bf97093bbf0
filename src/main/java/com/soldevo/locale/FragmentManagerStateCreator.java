package com.soldevo.locale;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManagerState;

/**
 * Creator used to recreate a {@link FragmentManagerState} from a {@link Parcel}
 */
public final class FragmentManagerStateCreator implements Parcelable.Creator {
	
	/**
	 * Rebuilds the state through its Parcel constructor. Parcel calls newArray when reading arrays
	 * of this type.
	 */
	@Override
	public FragmentManagerState createFromParcel(final Parcel parcel) {
		return new FragmentManagerState(parcel);
	}

	@Override
	public FragmentManagerState[] newArray(final int size) {
		return new FragmentManagerState[size];
	}
}
