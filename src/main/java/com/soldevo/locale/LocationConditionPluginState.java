package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

import com.soldevo.locale.location.representation.StrictLocation;

/**
 * Location condition state for a single target location.
 *
 * @see LocationConditionPlugin
 */
final class LocationConditionPluginState implements ConditionState
{
	/**
	 * The plug-in that created this object.
	 */
	private LocationConditionPlugin condition;
	final StrictLocation location;

	/**
	 * Constructor.
	 *
	 * @param condition The {@link LocationConditionPlugin} responsible for creating this object.
	 * @param bundle Bundle object from one of the locale.plugin intents.
	 */
	/* package */LocationConditionPluginState(final LocationConditionPlugin condition, final Bundle bundle)
	{
		this.condition = condition;

		try
		{
			// A bundle that fails the check becomes an IllegalArgumentException, so no state is
			// built from it.
			condition.checkBundle(bundle);
		}
		catch (final BundleException e)
		{
			throw new IllegalArgumentException(e);
		}

		// Coordinates are stored in millionths of a degree, so 37422006 becomes 37.422006. The
		// radius is widened by 1.4 and rounded, so 100 becomes 140.
		location = new StrictLocation(bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6") / 1E6, bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6") / 1E6, Math.round(bundle
				.getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS") * 1.4f), 0, 0L);
	}

	/**
	 * Compares this object to the specified object to determine if they are the same.
	 *
	 * @param otherObj The object to compare to this one.
	 * @return {@code true} if {@code otherObj} is a {@code LocationConditionPluginState} object with the same location as this one; {@code false} otherwise.
	 */
	@Override
	public boolean equals(final Object otherObj)
	{
		if (null == otherObj)
		{
			return false;
		}

		if (this == otherObj)
		{
			return true;
		}

		if (!(otherObj instanceof LocationConditionPluginState))
		{
			return false;
		}

		// Equality and hashCode depend only on location, so two conditions with the same target
		// are the same key in fenceStates.
		return location.equals(((LocationConditionPluginState) otherObj).location);
	}

	/**
	 * Get the condition result for this object, based on whether the device is currently inside the fence.
	 *
	 * @param context application context
	 * @return {@code 16} if inside the fence; {@code 17} otherwise.
	 */
	@Override
	public int getConditionResult(final Context context)
	{
		// Valid only between onRequery and stopListening, and only for a condition equal to one
		// passed to onRequery; otherwise fenceStates holds no Boolean for it.
		return ((Boolean) condition.fenceStates.get(this)).booleanValue() ? 16 : 17;
	}

	/**
	 * This condition receives asynchronous updates from the underlying data source.
	 *
	 * @return {@code REQUERY_TYPE_ASYNCHRONOUS}
	 */
	@Override
	public RequeryType getRequeryType()
	{
		return RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
	}

	/**
	 * The requery delay is irrelevant for this condition, since it is never polled.
	 */
	@Override
	public long getRequeryDelay()
	{
		// Long.MAX_VALUE, because this condition is never polled.
		return Long.MAX_VALUE;
	}

	/**
	 * Get the plug-in responsible for creating this state.
	 *
	 * @return a non-{@code null} instance of the {@link LocationConditionPlugin} responsible for creating this object.
	 */
	@Override
	public PluginComponent getPluginComponent() {
		return condition;
	}

	/**
	 * Compute the hash code of this object. Two {@link LocationConditionPluginState} objects representing the same underlying location should have the same hash
	 * code.
	 *
	 * @return A computed integer representing the hash code of this object.
	 */
	@Override
	public int hashCode()
	{
		return location.hashCode();
	}

	/**
	 * Generates a string representation of this object.
	 *
	 * @return The string representation of the location.
	 */
	@Override
	public String toString()
	{
		return location.toString();
	}
}
