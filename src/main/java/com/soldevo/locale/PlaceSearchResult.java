package com.soldevo.locale;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The result of a place search.
 */
public final class PlaceSearchResult implements Serializable
{
    /**
     * The list of all matching places, or null if the status is not {@link PlaceStatus#OK}.
     */
    private final List<PlaceDetails> places;

    /**
     * The status code of the search.
     */
    private final PlaceStatus statusCode;

    /**
     * The list of attributions that must be shown to the user, or null if the status is not {@link PlaceStatus#OK}.
     */
    private final List<String> attributions;

    /**
     * Constructor.
     * 
     * @param status The status code. Cannot be {@code null}
     * @throws IllegalArgumentException if {@code status} is {@code null} or {@code status == Status.OK}
     */
    private PlaceSearchResult(final PlaceStatus status)
    {
        if (null == status)
        {
            throw new IllegalArgumentException("statusCode cannot be null"); //$NON-NLS-1$
        }

        // An OK result must come from the list constructor. As a result, places and attributions
        // are null exactly when the status is not OK.
        if (PlaceStatus.OK == status)
        {
            throw new IllegalArgumentException(String.format("statusCode cannot be %s", PlaceStatus.OK)); //$NON-NLS-1$
        }

        this.places = null;
        this.statusCode = status;
        this.attributions = null;
    }

    /**
     * Constructor for use by other classes; the last argument is ignored.
     */
    public PlaceSearchResult(final PlaceStatus status, final byte ignored)
    {
        // The byte argument only distinguishes this signature; its value is never read.
        this(status);
    }

    /**
     * Constructor. <code>statusCode</code> will be {@link PlaceStatus#OK}.
     * 
     * @param places an array of all places. Cannot be empty
     * @param attributions a non-null array that contains the list of attributions that must be displayed to the user. This array may be empty, but the array and
     *            its elements must be non-null
     * @throws IllegalArgumentException if {@code places} is an array that is either {@code null} or empty or if any object in the array is {@code null}
     */
    private PlaceSearchResult(final List<PlaceDetails> places, final List<String> attributions)
    {
        if (null == places)
        {
            throw new IllegalArgumentException("results cannot be null"); //$NON-NLS-1$
        }

        if (places.isEmpty())
        {
            throw new IllegalArgumentException("results cannot be empty"); //$NON-NLS-1$
        }

        // Each element is checked before anything is stored, so a null anywhere rejects the whole
        // result.
        for (final PlaceDetails place : places)
        {
            if (null == place)
            {
                throw new IllegalArgumentException("results cannot contain null elements"); //$NON-NLS-1$
            }
        }

        if (null == attributions)
        {
            throw new IllegalArgumentException("htmlAttributions cannot be null"); //$NON-NLS-1$
        }

        for (final String attribution : attributions)
        {
            if (null == attribution)
            {
                throw new IllegalArgumentException("htmlAttributions cannot contain null elements"); //$NON-NLS-1$
            }
        }

        // unmodifiableList wraps the caller's lists without copying them, so later changes made
        // through the caller's references remain visible here.
        this.places = Collections.unmodifiableList(places);
        this.attributions = Collections.unmodifiableList(attributions);
        this.statusCode = PlaceStatus.OK;
    }

    /**
     * Constructor for use by other classes; the last argument is ignored.
     */
    public PlaceSearchResult(final List<PlaceDetails> places, final List<String> attributions, final byte ignored)
    {
        // The byte argument only distinguishes this signature; its value is never read.
        this(places, attributions);
    }

    /**
     * @return The list of all matching places, or null if the status is not {@link PlaceStatus#OK}.
     */
    public List<PlaceDetails> getPlaces()
    {
        // Returns null for any status other than OK; callers should check getStatusCode first.
        return places;
    }

    /**
     * @return The list of attributions that must be shown to the user, or null if the status is not {@link PlaceStatus#OK}.
     */
    public List<String> getAttributions()
    {
        return attributions;
    }

    /**
     * @return The status code of the search.
     */
    public PlaceStatus getStatusCode()
    {
        return statusCode;
    }

    @Override
    public String toString()
    {
        return String.format("Result [mPlaces=%s, mAttributions=%s, mStatusCode=%s]", places, attributions, statusCode); //$NON-NLS-1$
    }
}
