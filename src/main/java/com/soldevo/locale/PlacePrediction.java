package com.soldevo.locale;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An autocomplete prediction for a place.
 */
public final class PlacePrediction implements Serializable
{
    /**
     * Human readable string describing this prediction.
     */
    private final String description;

    /**
     * Place reference.
     */
    private final String reference;

    /**
     * Constructor.
     * 
     * @param description Human readable string describing this prediction. Cannot be empty or {@code null}.
     * @param reference Place reference. Cannot be empty or {@code null}.
     * @throws IllegalArgumentException if {@code description} or {@code reference} are null or empty.
     */
    private PlacePrediction(final String description, final String reference)
    {
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(description))
        {
            throw new IllegalArgumentException("description cannot be null or empty"); //$NON-NLS-1$
        }

        if (TextUtils.isEmpty(reference))
        {
            throw new IllegalArgumentException("reference cannot be null or empty"); //$NON-NLS-1$
        }

        this.description = description;
        this.reference = reference;
    }

    /**
     * Constructor for use by other classes; the last argument is ignored.
     */
    public PlacePrediction(final String description, final String reference, final byte ignored)
    {
        // The byte argument only gives this constructor a different signature from the private
        // one; its value is never read.
        this(description, reference);
    }

    /**
     * @return The non-null, non-empty human readable string describing this prediction.
     */
    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        // Both fields are included, so the reference appears in log output.
        return String.format("AutocompletePrediction [mDescription=%s, mReference=%s]", description, reference); //$NON-NLS-1$
    }

    /**
     * @param prediction an instance of this class.
     * @return the reference of {@code prediction}
     */
    public static String getReference(final PlacePrediction prediction)
    {
        // A null prediction throws NullPointerException.
        return prediction.reference;
    }
}
