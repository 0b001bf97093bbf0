package com.soldevo.locale;

import java.io.Serializable;

/**
 * Details of a place.
 */
public final class PlaceDetails implements Serializable
{
    /**
     * Place name. Could be null.
     */
    private final String name;

    /**
     * Vicinity address. Could be null.
     */
    private final String address;

    /**
     * Longitude in E6 format.
     */
    private final int longitudeE6;

    /**
     * Latitude in E6 format.
     */
    private final int latitudeE6;

    /**
     * Constructor.
     * 
     * @param name name of the place. May be {@code null}.
     * @param address a vicinity address for the place. May be {@code null}.
     * @param latitudeE6 latitude coordinate in E6 format.
     * @param longitudeE6 longitude coordinate in E6 format.
     */
    private PlaceDetails(final String name, final String address, final int latitudeE6, final int longitudeE6)
    {
        // No validation is done: name and address may be null, and coordinates are stored as
        // given.
        this.name = name;
        this.address = address;
        // E6 stores degrees times 1,000,000; for example, 12.345678 degrees is stored as 12345678.
        this.longitudeE6 = longitudeE6;
        this.latitudeE6 = latitudeE6;
    }

    /**
     * Constructor for use by other classes; the last argument is ignored.
     */
    public PlaceDetails(final String name, final String address, final int latitudeE6, final int longitudeE6, final byte ignored)
    {
        this(name, address, latitudeE6, longitudeE6);
    }

    /**
     * @return a vicinity address of this place, which may be {@code null}.
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @return latitude in E6 format.
     */
    public int getLatitudeE6()
    {
        return latitudeE6;
    }

    /**
     * @return longitude in E6 format.
     */
    public int getLongitudeE6()
    {
        return longitudeE6;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (null == obj)
        {
            return false;
        }
        if (!(obj instanceof PlaceDetails))
        {
            return false;
        }

        final PlaceDetails other = (PlaceDetails) obj;
        // Null-safe comparison: two null addresses count as equal.
        if (null == address)
        {
            if (null != other.address)
            {
                return false;
            }
        }
        else if (!address.equals(other.address))
        {
            return false;
        }

        if (latitudeE6 != other.latitudeE6)
        {
            return false;
        }

        if (longitudeE6 != other.longitudeE6)
        {
            return false;
        }

        if (null == name)
        {
            if (null != other.name)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal objects hash equally. Integer overflow
        // simply wraps.
        int result = 31;

        result += (null == address) ? 0 : address.hashCode();

        result *= 31;
        result += latitudeE6;

        result *= 31;
        result += longitudeE6;

        result *= 31;
        result += (null == name) ? 0 : name.hashCode();

        return result;
    }

    @Override
    public String toString()
    {
        // The format prints longitude before latitude, the reverse of the constructor's order.
        return String.format("PlaceDetails [mName=%s, mAddress=%s, mLongitudeE6=%s, mLatitudeE6=%s]", name, address, longitudeE6, latitudeE6); //$NON-NLS-1$
    }
}
