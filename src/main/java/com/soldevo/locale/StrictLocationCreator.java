/*
 * Rebuilds a StrictLocation from a parcel, reading fields in the fixed order they were written.
 */
package com.soldevo.locale;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldevo.locale.location.representation.StrictLocation;

/**
 * Reads a {@link StrictLocation} back in the order its writeToParcel writes it.
 */
public final class StrictLocationCreator implements Parcelable.Creator<StrictLocation> {
    @Override
    public StrictLocation createFromParcel(final Parcel source) {
        // Java evaluates the arguments left to right, so the reads run in parameter order: two
        // doubles, two floats, then a long.
        return new StrictLocation(source.readDouble(), source.readDouble(), source.readFloat(), source.readFloat(),
                source.readLong());
    }

    @Override
    public StrictLocation[] newArray(final int size) {
        return new StrictLocation[size];
    }
}
