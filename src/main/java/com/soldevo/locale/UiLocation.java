/*
 * Immutable value describing a titled map point: integer latitude and longitude fields plus a
 * radius and a minimum radius in meters. equals and hashCode both use all five fields, and the
 * title may be null, so two instances built from the same values compare equal and hash alike.
 */
package com.soldevo.locale;

import java.io.Serializable;

/**
 * UI state representing a titled point on the map with a radius around it.
 */
public final class UiLocation implements Serializable {

    /**
     * Title of this location
     */
    public final String title;

    public final int latitudeE6;

    public final int longitudeE6;

    /**
     * Unit is meters, as an int
     */
    public final int radiusMeters;

    /**
     * Unit is meters, as an int
     */
    public final int minimumRadiusMeters;

    /**
     * Values are stored as given, with no range or null checks.
     */
    public UiLocation(final String title, final int latitudeE6, final int longitudeE6, final int radiusMeters, final int minimumRadiusMeters) {
        this.title = title;
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.radiusMeters = radiusMeters;
        this.minimumRadiusMeters = minimumRadiusMeters;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes; the class is final, so this gives the same result as instanceof
        // for non-null arguments.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UiLocation other = (UiLocation) obj;
        // The integer fields are compared first and the title last, and a null title equals only
        // another null title.
        if (this.latitudeE6 != other.latitudeE6) {
            return false;
        } else if (this.longitudeE6 != other.longitudeE6) {
            return false;
        } else if (this.minimumRadiusMeters != other.minimumRadiusMeters) {
            return false;
        } else if (this.radiusMeters != other.radiusMeters) {
            return false;
        }
        if (this.title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!this.title.equals(other.title)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the same fields that equals compares, with a multiplier of 31, so equal locations
        // always get equal hashes; a null title adds 0. Example: all zeros with a null title gives
        // 1→31→961→29791→923521→28629151.
        result = prime * result + this.latitudeE6;
        result = prime * result + this.longitudeE6;
        result = prime * result + this.minimumRadiusMeters;
        result = prime * result + this.radiusMeters;
        result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // The integers are boxed explicitly before being passed to String.format's varargs.
        return String.format("UiLocation [title=%s, latitudeE6=%s, longitudeE6=%s, radiusMeters=%s, minimumRadiusMeters=%s]", this.title,
                Integer.valueOf(this.latitudeE6), Integer.valueOf(this.longitudeE6), Integer.valueOf(this.radiusMeters),
                Integer.valueOf(this.minimumRadiusMeters));
    }
}
