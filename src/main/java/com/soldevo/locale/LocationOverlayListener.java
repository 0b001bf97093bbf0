package com.soldevo.locale;

/**
 * Listener for callbacks from {@link LocationOverlay}
 */
public interface LocationOverlayListener
{
	/**
	 * The center point of an overlay item changed.
	 * 
	 * @param oldLatitudeE6 The former latitude coordinate (microdegrees).
	 * @param oldLongitudeE6 The former longitude coordinate (microdegrees).
	 * @param newLatitudeE6 The new latitude coordinate (microdegrees).
	 * @param newLongitudeE6 The new longitude coordinate (microdegrees).
	 */
	void onPositionChanged(int oldLatitudeE6, int oldLongitudeE6, int newLatitudeE6, int newLongitudeE6);

	/**
	 * The radius of an overlay item changed.
	 * 
	 * @param oldRadiusMeters Radius before the change (in meters).
	 * @param newRadiusMeters New radius after the change (in meters).
	 */
	void onRadiusChanged(int oldRadiusMeters, int newRadiusMeters);
}
