package com.soldevo.locale;

import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

/**
 * Measures a geographic radius in pixels, caching the measurement for the last
 * center point. This class is <em>not</em> threadsafe.
 */
final public class RadiusCalculator
{
	/**
	 * Scratch array for passing as a parameter to
	 * {@link Location#distanceBetween(double, double, double, double, float[])}
	 */
	final float[] scratch = new float[1];
	
	/**
	 * The center point of the cache, as of the last call to
	 * {@link #radiusToPixels(GeoPoint, float, Projection)}.
	 */
	GeoPoint cachedCenter = null;

	/**
	 * An offset point from {@link #cachedCenter}, as of the last call to
	 * {@link #radiusToPixels(GeoPoint, float, Projection)}
	 */
	GeoPoint cachedOffsetCenter = null;

	/*
	 * The distance, in meters, between the two cached points.
	 */
	float cachedDistance = 0;

	/**
	 * Calculates how large a circle is in pixels with a given center and radius.
	 * 
	 * @param center The center point where the circle is painted on the map.
	 * @param radiusMeters The circle radius in meters.
	 * @param projection The projection used to map the map view.
	 * @return The radius of the circle in pixels.
	 */
	public float radiusToPixels(final GeoPoint center, final float radiusMeters, final Projection projection)
	{
		final GeoPoint offsetCenter;
		final float distance;
		// The cache is keyed by GeoPoint.equals. The offset and its meters are recomputed only
		// when the center changes, but pixels are recomputed on every call because zoom and
		// panning change the projection.
		if (!center.equals(cachedCenter))
		{
			cachedCenter = center;

			/*
			 * Offset the center by one degree of latitude: northwards below 45
			 * degrees, southwards otherwise.
			 */
			cachedOffsetCenter = new GeoPoint(((center.getLatitudeE6() < 45000000) ? 1000000 : -1000000) + center.getLatitudeE6(), center.getLongitudeE6());

			// This is the ground distance of one degree along the meridian. The ±1 degree offset
			// keeps it above zero.
			Location.distanceBetween(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6, cachedOffsetCenter.getLatitudeE6() / 1E6, cachedOffsetCenter.getLongitudeE6() / 1E6, scratch);

			cachedDistance = scratch[0];
			offsetCenter = cachedOffsetCenter;
			distance = cachedDistance;
		}
		else
		{
			offsetCenter = cachedOffsetCenter;
			distance = cachedDistance;
		}

		Point p1 = projection.toPixels(center, null);
		Point p2 = projection.toPixels(offsetCenter, null);

		final float secondaryPixels = (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));

		// Pixels per meter times the radius. For 1110 px over 111,000 m, a 500 m radius is 5 px.
		return (secondaryPixels / distance) * radiusMeters;
	}
}
