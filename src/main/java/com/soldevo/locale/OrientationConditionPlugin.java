package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.OrientationConditionActivity;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Orientation condition plug-in (face up / face down).
 */

public final class OrientationConditionPlugin extends ConditionPlugin {
	/**
	 * Only the first packageName is used; later getInstance calls return the same instance.
	 */
	private static OrientationConditionPlugin instance = null;

	/**
	 * null while not listening, UNKNOWN from onRequery until the monitor reports, and the
	 * monitor's latest state after that.
	 */
	FaceOrientation currentOrientation;

	private SensorStateSource monitor = null;

	private OrientationConditionPlugin(final String packageName) {
		super(packageName, OrientationConditionActivity.class.getName());
	}

	/**
	 * Creates a Bundle for the given orientation type.
	 *
	 * @param type The orientation type to be represented in the result: {@code 1} for face up, {@code 2} for face down.
	 * @return A Bundle with the given type.
	 * @throws IllegalArgumentException if {@code type} is an unknown/unsupported type.
	 */
	public static Bundle createBundle(final int type) {
		// Only 1 (face up) and 2 (face down) are accepted, the same rule checkBundle applies.
		if ((2 != type) && (1 != type)) {
			throw new IllegalArgumentException("Illegal type");
		}

		final Bundle bundle = new Bundle();
		bundle.putInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE", type);

		return bundle;
	}

	/**
	 * Gets a singleton instance of this class.
	 *
	 * @param packageName The package name of the condition plug-in.
	 * @return A singleton instance of this class.
	 */
	public static synchronized OrientationConditionPlugin getInstance(final String packageName) {
		if (null == instance) {
			instance = new OrientationConditionPlugin(packageName);
		}

		return instance;
	}

	/**
	 * Helper method to get a human-readable string to describe a particular type.
	 *
	 * @param context application context
	 * @param bundle non-null plugin Bundle
	 * @return human-readable string describing the orientation type of {@code bundle}.
	 * @throws IllegalArgumentException if {@code context} or {@code bundle} is {@code null}.
	 */
	public static String getTypeLabel(final Context context, final Bundle bundle) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}
		if (null == bundle) {
			throw new IllegalArgumentException("bundle cannot be null"); //$NON-NLS-1$
		}

		// No check is made here; a missing key reads as 0 and reaches the AssertionError below.
		final int type = bundle.getInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE");

		final String typeLabel;

		switch (type) {
		case 2:
			typeLabel = context.getString(R.string.orientation_face_down);
			break;
		case 1:
			typeLabel = context.getString(R.string.orientation_face_up);
			break;
		default:
			throw new AssertionError();
		}

		return typeLabel;
	}

	@Override
	public final void onIntentReceived(final Context context, final Intent intent) {
		// The state is read before start. start does nothing while already running, so it only has
		// an effect after a failed start.
		this.currentOrientation = monitor.getState();
		monitor.start();
	}

	@Override
	public final void onRequery(final Context context, final List states) {
		// onRequery must not run twice without stopListening in between.
		if (null != monitor) {
			throw new IllegalStateException();
		}
		if (null != currentOrientation) {
			throw new IllegalStateException();
		}

		// UNKNOWN until the monitor reports a reading.
		currentOrientation = FaceOrientation.UNKNOWN;

		// Collect which orientations the states require.
		boolean hasOrientationUp = false;
		boolean hasOrientationDown = false;

		for (final Iterator i = states.iterator(); i.hasNext();) {
			final ConditionState state = (ConditionState) i.next();
			switch (((OrientationCondition) state).orientation) {
			case FACE_UP:
				hasOrientationUp = true;
				break;
			case FACE_DOWN:
				hasOrientationDown = true;
				break;
			default:
				break;
			}
		}

		final EnumSet conditions;
		// With an empty list, or with no face-up states, only FACE_DOWN is watched.
		if (hasOrientationUp && hasOrientationDown) {
			conditions = EnumSet.of(FaceOrientation.FACE_DOWN, FaceOrientation.FACE_UP);
		} else if (hasOrientationUp) {
			conditions = EnumSet.of(FaceOrientation.FACE_UP);
		} else
		{
			conditions = EnumSet.of(FaceOrientation.FACE_DOWN);
		}

		monitor = new OrientationMonitor(context, conditions);
		monitor.start();
	}

	@Override
	public final void checkBundle(final Bundle bundle) throws BundleException {
		super.checkBundle(bundle);

		/*
		 * First check to see if the type exists. The following checks assume the type exists.
		 */
		if (!bundle.containsKey("com.soldevo.locale.condition.orientation.extra.INT_TYPE")) {
			throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
					"com.soldevo.locale.condition.orientation.extra.INT_TYPE"));
		}

		/*
		 * Make sure there is only 1 top-level key.
		 */
		if (1 != bundle.keySet().size()) {
			throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", //$NON-NLS-1$
					Integer.valueOf(bundle.keySet().size()), bundle.keySet().toString()));
		}

		// A real int is returned unchanged by both reads below. A non-int value returns each
		// default, and no int can equal both.
		final int type = bundle.getInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE", Integer.MIN_VALUE);

		if ((Integer.MIN_VALUE == type)
				&& (Integer.MAX_VALUE == bundle.getInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE", Integer.MAX_VALUE))) {
			/*
			 * Both defaults were returned, so the extra is not an int.
			 */
			throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
					"com.soldevo.locale.condition.orientation.extra.INT_TYPE"));
		}

		// A stored value of Integer.MIN_VALUE passes the type check and is rejected here.
		if ((2 != type) && (1 != type)) {
			throw new BundleException(String.format("Extra %s=%d is not a recognized type", //$NON-NLS-1$
					"com.soldevo.locale.condition.orientation.extra.INT_TYPE", Integer.valueOf(type)));
		}
	}

	@Override
	public final ConditionState createState(final Bundle bundle) {
		return new OrientationCondition(this, bundle);
	}

	@Override
	public final boolean isSupported(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

		if (config.hasBoolean("Bd1wkLGRCA2Q8B9KSHNpA9Yej")) { //$NON-NLS-1$
			final boolean isEnabled = config.getBoolean("Bd1wkLGRCA2Q8B9KSHNpA9Yej", true); //$NON-NLS-1$

			final Object formatArgs[] = new Object[] { isEnabled };

			return isEnabled;
		}

		// Unlike the location plug-in, emulators return true without the base class check.
		if (PluginUtils.isGenericEmulatorDevice(context)) {
			/*
			 * Emulators are treated as supported
			 */

			return true;
		}

		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
			final Object formatArgs[] = new Object[] { PackageManager.FEATURE_SENSOR_ACCELEROMETER };

			return false;
		}

		final SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// The feature flag alone is not enough; a default accelerometer must also exist.
		if (null == sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) {
			return false;
		}

		return super.isSupported(context);
	}

	@Override
	public final void stopListening(final Context context) {
		// Valid only after onRequery. Clearing both fields lets the next onRequery pass its
		// checks.
		if (null == monitor) {
			throw new IllegalStateException();
		}

		monitor.stop();
		monitor = null;
		currentOrientation = null;
	}
}
