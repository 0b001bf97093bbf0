package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

final class OrientationCondition implements ConditionState
{
	/**
	 * Condition that created this object.
	 */
	private OrientationConditionPlugin condition;

	/**
	 * The desired orientation represented by this object. Never {@code FaceOrientation.UNKNOWN}
	 */
	final FaceOrientation orientation;

	/**
	 * Constructor.
	 *
	 * @param condition The plug-in that created this object.
	 * @param bundle Bundle from one of the locale.plugin intents.
	 */
	/* package */OrientationCondition(final OrientationConditionPlugin condition, final Bundle bundle)
	{
		this.condition = condition;

		try
		{
			condition.checkBundle(bundle);
		}
		catch (final BundleException e)
		{
			throw new IllegalArgumentException(e);
		}

		// checkBundle has already limited type to 1 or 2.
		final int type = bundle.getInt(("com.soldevo.locale.condition.orientation.extra.INT_TYPE"));

		if (1 == type)
		{
			orientation = FaceOrientation.FACE_UP;
		}
		else if (2 == type)
		{
			orientation = FaceOrientation.FACE_DOWN;
		}
		else
		// Unreachable, since checkBundle() rejects other types.
		{
			throw new AssertionError();
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns {@code 18} if the orientation is unknown, {@code 16} if it matches and {@code 17} otherwise.
	 */
	@Override
	public int getConditionResult(final Context context)
	{
		// All orientation conditions read the plugin's shared state. When it is null, neither
		// first branch matches and the result is 17.
		final FaceOrientation faceOrientation = condition.currentOrientation;

		int result;
		if (FaceOrientation.UNKNOWN == faceOrientation)
		{
			/*
			 * The current orientation is not known
			 */

			result = 18;
		}
		else if (faceOrientation == orientation)
		{
			/*
			 * Condition is currently met
			 */

			result = 16;
		}
		else
		{
			/*
			 * Condition is not currently met
			 */

			result = 17;
		}

		return result;
	}

	/**
	 * @return {@code REQUERY_TYPE_POLLING} since this Condition needs to check the orientation to determine whether the status has
	 *         actually changed.
	 */
	@Override
	public RequeryType getRequeryType()
	{
		return RequeryType.REQUERY_TYPE_POLLING;
	}

	@Override
	public long getRequeryDelay()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the {@link OrientationConditionPlugin} that created this object.
	 */
	@Override
	public PluginComponent getPluginComponent()
	{
		return condition;
	}
}
