package com.soldevo.locale;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * The overlay item implementation used in {@link LocationOverlay}
 */
public final class LocationItem extends OverlayItem
{
	/**
	 * getPoint and getTitle return these fields, so the overlay sees changes made by setPoint.
	 */
	private GeoPoint center;
	private String title;
	private int radius;
	private final int minRadius;
	
	/**
	 * @param radius The initial radius for the overlay
	 */
	public LocationItem(final GeoPoint center, final int radius, final int minRadius, final String title)
	{
		super(center, title, "");
		this.center = center;
		this.title = title;
		this.radius = radius;
		this.minRadius = minRadius;
		
		// Throws IllegalStateException for a null center or title, or a negative radius or
		// minimum.
		validate();
	}
	
	/**
	 * A radius below minRadius passes here; only the overlay's resize drag clamps to the minimum.
	 */
	private void validate()
	{
		if (null == center)
		{
			throw new IllegalStateException("mCenterGeoPoint cannot be null"); //$NON-NLS-1$
		}
		if (null == title)
		{
			throw new IllegalStateException("mTitle cannot be null"); //$NON-NLS-1$
		}
		if (0 > radius)
		{
			throw new IllegalStateException("mRadiusMeters cannot be negative"); //$NON-NLS-1$
		}
		if (0 > minRadius)
		{
			throw new IllegalStateException("mMinimumRadiusMeters cannot be negative"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Gets the radius of the overlay.
	 * 
	 * @return The current radius in meters.
	 */
	public int getRadius()
	{
		return radius;
	}
	
	/**
	 * Sets the radius of the overlay.
	 * 
	 * @param radius The new radius in meters. The radius cannot be negative.
	 */
	public void setRadius(final int radius)
	{
		this.radius = radius;
		
		validate();
	}
	
	/**
	 * Changes the center point of the overlay.
	 * 
	 * @param point The new center point for the overlay.
	 */
	public void setPoint(final GeoPoint point)
	{
		this.center = point;
		
		validate();
	}
	
	/**
	 * The minimum radius for this overlay.
	 * 
	 * @return The minimum radius in meters.
	 */
	public int getMinRadius()
	{
		return minRadius;
	}
	
	@Override
	public GeoPoint getPoint()
	{
		return center;
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}

}
