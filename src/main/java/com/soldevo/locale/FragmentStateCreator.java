/*
 * Parcelable creator that rebuilds support-library FragmentState objects from a Parcel and
 * allocates FragmentState arrays of the requested size.
 */
package com.soldevo.locale;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentState;

public final class FragmentStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel source) {
        return new FragmentState(source);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new FragmentState[size];
    }
}
