package com.soldevo.locale.location.representation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.StrictLocationCreator;

import java.io.Serializable;

/**
 * An immutable class for holding information about a geographic location and optionally the current speed of movement.
 */
public final class StrictLocation implements Parcelable, Serializable {

    /**
     * Latitude, in degrees.
     */
    private final double latitude;

    /**
     * Longitude, in degrees.
     */
    private final double longitude;

    /**
     * Radius of the location (in meters).
     */
    private final float radius;

    /**
     * Current speed in meters per second. 0 if there is no current speed.
     */
    private final float speed;

    /**
     * Time of measurement, in milliseconds.
     */
    private final long realtime;

    /**
     * Cached hash code, where 0 means not yet computed. If the real hash is 0 it is simply
     * recomputed on every call, which gives the same result because all fields are final. Copying
     * into a local in hashCode means racing threads at worst compute the same value twice.
     */
    private transient volatile int hashCache = 0;

    /**
     * Scrap array and lock used by {@link #distanceTo(StrictLocation)} to avoid allocating memory on each call.
     */
    private final transient float[] distanceResults = new float[1];
    /**
     * A zero-length array used only as a monitor, so that reading and writing the shared
     * distanceResults buffer happens under one per-instance lock.
     */
    private final transient Object[] lock = new Object[0];

    /**
     * Record holding a geographic location.
     *
     * @param latitude Latitude. Must be in the range [-90, 90]
     * @param longitude Longitude. Must be in the range [-180, 180]
     * @param radius Radius of the location (in meters). Must be greater than 0.
     * @param speed Current speed in meters per second. This must not be negative. 0 if there is no current speed.
     * @param realtime Time of the measurement in milliseconds. Must be greater than or equal to 0.
     * @throws IllegalArgumentException if latitude is not in the range [-90, 90]
     * @throws IllegalArgumentException if the longitude is not in the range [-180, 180]
     * @throws IllegalArgumentException if the radius is not greater than 0
     * @throws IllegalArgumentException if speed is negative
     * @throws IllegalArgumentException if realtime is negative
     */
    public StrictLocation(final double latitude, final double longitude, final float radius, final float speed, final long realtime) {
        // Double.compare orders NaN above every value. A NaN latitude or longitude passes these
        // lower-bound checks and is rejected by the upper-bound checks below. The bounds
        // themselves (-90, 90, -180, 180) are accepted.
        if (Double.compare(latitude, -90) < 0) {
            throw new IllegalArgumentException(String.format("Latitude %f < %d", latitude, -90)); //$NON-NLS-1$
        }
        if (Double.compare(longitude, -180) < 0) {
            throw new IllegalArgumentException(String.format("Longitude %f < %d", longitude, -180)); //$NON-NLS-1$
        }
        if (Double.compare(latitude, 90) > 0) {
            throw new IllegalArgumentException(String.format("Latitude %f > %d", latitude, 90)); //$NON-NLS-1$
        }
        if (Double.compare(longitude, 180) > 0) {
            throw new IllegalArgumentException(String.format("Longitude %f > %d", longitude, 180)); //$NON-NLS-1$
        }
        // Radius must be strictly positive. Float.compare ranks -0.0 below 0, so -0.0 is rejected
        // here, and it is also rejected as a negative speed below.
        if (Float.compare(radius, 0) <= 0) {
            throw new IllegalArgumentException(String.format("Radius %f <= %d", radius, 0)); //$NON-NLS-1$
        }
        if (Float.compare(speed, 0) < 0) {
            throw new IllegalArgumentException(String.format("Speed %f < %d", speed, 0)); //$NON-NLS-1$
        }
        if (realtime < 0) {
            throw new IllegalArgumentException(String.format("realtime %d < %d", realtime, 0)); //$NON-NLS-1$
        }

        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.realtime = realtime;
        this.speed = speed;
    }

    /**
     * @return the latitude, in degrees
     */
    public final double getLatitude() {
        return this.latitude;
    }

    /**
     * Computes the approximate distance in meters between this location and another, using
     * {@link Location#distanceBetween(double, double, double, double, float[])}.
     *
     * @param dest the destination location. This value cannot be null
     * @return the approximate distance, in meters
     * @throws IllegalArgumentException if dest is null
     */
    public final float distanceTo(final StrictLocation dest) {
        if (null == dest) {
            throw new IllegalArgumentException("location cannot be null"); //$NON-NLS-1$
        }
        // The same instance returns 0 at once without taking the lock.
        if (this == dest) {
            return 0;
        }

        // Only this instance's lock is taken. dest is read only through its final fields. Without
        // the lock, two concurrent calls on one instance could read each other's result from
        // distanceResults[0].
        synchronized (lock) {
            Location.distanceBetween(latitude, longitude, dest.latitude, dest.longitude, distanceResults);
            return distanceResults[0];
        }
    }

    /**
     * Replaces an instance restored through Java serialization with a fully constructed one, so that the
     * transient lock and scrap array used by {@link #distanceTo(StrictLocation)} are present.
     *
     * @return a new instance holding the same values
     */
    private Object readResolve() {
        return new StrictLocation(latitude, longitude, radius, speed, realtime);
    }

    /**
     * @return the longitude, in degrees
     */
    public final double getLongitude() {
        return this.longitude;
    }

    /**
     * Accuracy radius of the {@link StrictLocation}, in meters.
     *
     * @return the radius, in meters
     */
    public final float getRadius() {
        return this.radius;
    }

    /**
     * @return the time of location, in milliseconds
     */
    public final long getRealtime() {
        return this.realtime;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Current speed of travel.
     *
     * @return the current speed in meters per second. If there is no current speed, then the return value is 0.
     */
    public final float getSpeed() {
        return this.speed;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StrictLocation)) {
            return false;
        }
        final StrictLocation other = (StrictLocation) o;

        // The Float.compare and Double.compare checks below make NaN equal to NaN and make 0.0
        // differ from -0.0. Any change here must keep hashCode consistent with these rules.
        if (realtime != other.realtime) {
            return false;
        }
        if (Float.compare(radius, other.radius) != 0) {
            return false;
        }
        if (Float.compare(speed, other.speed) != 0) {
            return false;
        }
        if (Double.compare(latitude, other.latitude) != 0) {
            return false;
        }
        if (Double.compare(longitude, other.longitude) != 0) {
            return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        int result = hashCache;

        // Computed only on first use (or every time if the hash is 0). This is valid only because
        // every hashed field is final.
        if (result == 0) {
            result = 17;

            result = LocaleHelper.hashDouble(result, latitude);
            result = LocaleHelper.hashDouble(result, longitude);
            result = LocaleHelper.hashFloat(result, radius);
            result = LocaleHelper.hashFloat(result, speed);
            // Folds the 64-bit realtime into 32 bits in the same way as Long.hashCode. For
            // example, realtime 2^32 + 1 gives 1 ^ 1 = 0.
            result = 31 * result + (int) (realtime ^ (realtime >>> 32));
            hashCache = result;
        }

        return result;
    }

    @Override
    public final String toString() {
        return String.format("%f, %f (%f [meters]) with speed %f [meters/second] and realtime %d [milliseconds]", latitude, longitude, radius, speed, realtime); //$NON-NLS-1$
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // This write order defines the parcel layout: double, double, float, float, long. Whatever
        // reads the parcel must read the values back in exactly this order.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeFloat(speed);
        dest.writeLong(realtime);
    }

    /**
     * CREATOR
     */
    public static final Parcelable.Creator CREATOR = new StrictLocationCreator();
}
