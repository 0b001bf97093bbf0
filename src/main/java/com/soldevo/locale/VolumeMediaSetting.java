package com.soldevo.locale;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.VolumeMediaSettingActivity;

/**
 * Setting that sets the media volume.
 */
public final class VolumeMediaSetting extends AbstractSetting
{
	/*
	 * This is a singleton class.
	 */

	private static VolumeMediaSetting instance = null;

	/**
	 * Creates a new instance of VolumeMediaSetting. There is only ever one instance of this
	 * Setting.
	 * 
	 * @param presentationName The user-visible name of this Setting in Locale's list of
	 *            Settings.
	 */
	private VolumeMediaSetting(final String presentationName)
	{
		super(presentationName, VolumeMediaSettingActivity.class.getName());
	}

	/**
	 * Adjust the desired volume to a best approximation on the current device.
	 * 
	 * @param manager AudioManager instance used to read the device's maximum media volume.
	 * @param toAdjust The desired volume settings
	 * @return A Bundle with the new volume settings set. Or the input {@code toAdjust} if no
	 *         adjustment was required.
	 */
	public static Bundle adjustVolume(final AudioManager manager,
			final Bundle toAdjust)
	{
		// Rescales the volume in proportion to the device's maximum. For example, 7 of 15 on a
		// device with maximum 25 gives round(7 * 25 / 15) = round(11.67) = 12.
		if (null == manager)
		{
			throw new IllegalArgumentException(
					"manager cannot be null"); //$NON-NLS-1$
		}

		if (null == toAdjust)
		{
			throw new IllegalArgumentException(
					"toAdjust cannot be null"); //$NON-NLS-1$
		}

		Bundle adjusted = null;

		final int desiredVolume = toAdjust
				.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME");
		final int desiredVolumeMax = toAdjust
				.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX");
		final int deviceMax = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// When the maxima already match, the input Bundle itself is returned, not a copy.
		if (desiredVolumeMax != deviceMax)
		{
			// Working on a copy leaves the caller's Bundle unchanged.
			adjusted = new Bundle(toAdjust);

			// Zero stays zero, so silence is kept on any device.
			if (0 == desiredVolume)
			{
				adjusted.putInt(
						"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME",
						0);
			}
			else
			{
				// Float division keeps the fraction; integer division would give 1 for 25 / 15. A
				// non-zero volume never rounds to silence. For example, 1 of 100 on a device with
				// maximum 15 gives round(0.15) = 0, which is then raised to 1.
				final float ratio = (float) deviceMax
						/ (float) desiredVolumeMax;

				/*
				 * Minimum of 1
				 */
				final int newVolume = Math.max(1,
						Math.round(ratio * desiredVolume));

				adjusted.putInt(
						"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME",
						newVolume);
			}

			// The maximum is updated along with the volume, so the result is on the device's
			// scale. Passing the result in again returns it unchanged.
			adjusted.putInt(
					"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX",
					deviceMax);

			final Object[] logArgs = new Object[]
			{
					desiredVolume,
					desiredVolumeMax,
					adjusted.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME"),
					adjusted.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX") };
		}

		return null != adjusted ? adjusted : toAdjust;
	}

	/**
	 * @param presentationName The user-visible name of this Setting in Locale's list of
	 *            Settings. Only used when the instance is first created.
	 * @return Returns the singleton instance of the Setting
	 */
	public static synchronized VolumeMediaSetting getInstance(
			final String presentationName)
	{
		// presentationName is used only on the first call. synchronized keeps the check and the
		// creation atomic.
		if (null == instance)
			instance = new VolumeMediaSetting(
					presentationName);
		return instance;
	}

	/**
	 * Sets the media volume stored in the state, scaled to the device's maximum.
	 * 
	 * @param settingState The state specified in
	 *            {@link com.soldevo.locale.ui.activities.VolumeMediaSettingActivity}.
	 */
	@Override
	public final void fire(final Context context,
			final Bundle settingState)
	{
		try
		{
			// Validation comes first, so adjustVolume sees a volume between 0 and its maximum.
			// fire cannot throw BundleException, so a failure is rethrown unchecked.
			checkBundle(settingState);
		}
		catch (BundleException e)
		{
			throw new RuntimeException(e);
		}

		final AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		final Bundle adjustedTo = VolumeMediaSetting.adjustVolume(
				manager, settingState);

		// Flags 0 means no volume UI is shown and no sound is played.
		manager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				adjustedTo
						.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME"),
				0); 
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws BundleException if the volume or maximum volume extra cannot be found or is not
	 *             an int, if the maximum is negative, or if the volume is outside the range 0 to
	 *             the maximum inclusive.
	 */
	@Override
	public final void checkBundle(final Bundle settingState)
			throws BundleException
	{
		super.checkBundle(settingState);

		if (!settingState
				.containsKey("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME"))
		{
			throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
					"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME"));
		}

		if (!settingState
				.containsKey("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX"))
		{
			throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
					"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX"));
		}

		// Only the volume and maximum keys are allowed. Any other key is rejected.
		if (settingState.keySet().size() != 2)
		{
			throw new BundleException(
					String.format(
							"bundle must contain 2 keys, but currently contains %d keys: %s", //$NON-NLS-1$
							settingState.keySet().size(),
							settingState.keySet().toString()));
		}

		// getInt returns the default when the key is missing or not an int. A stored
		// Integer.MIN_VALUE also comes back as this default, so the value is read again with a
		// second default before deciding.
		int volume = settingState
				.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME",
						Integer.MIN_VALUE);
		final int maxValue = settingState
				.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX",
						Integer.MIN_VALUE);

		/*
		 * A value that comes back as both defaults is missing or not an int
		 */
		if (Integer.MIN_VALUE == volume)
		{
			// A stored Integer.MIN_VALUE survives this read and is then rejected by the range
			// check below.
			volume = settingState
					.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME",
							Integer.MAX_VALUE);

			if (Integer.MAX_VALUE == volume)
			{
				throw new BundleException(
						String.format(
								"Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
								"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME"));
			}
		}

		if (Integer.MIN_VALUE == maxValue)
		{
			if (Integer.MAX_VALUE == settingState
					.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX",
							Integer.MAX_VALUE))
			{
				throw new BundleException(
						String.format(
								"Extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
								"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX"));
			}
		}

		// This also rejects a stored Integer.MIN_VALUE maximum.
		if (maxValue < 0)
		{
			throw new BundleException(
					String.format(
							"Extra %s=%d cannot be less than %d", //$NON-NLS-1$
							"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX",
							maxValue, 0));
		}

		// The range is inclusive at both ends. With a maximum of 0, only a volume of 0 passes.
		if (volume < 0 || volume > maxValue)
		{
			throw new BundleException(
					String.format(
							"Extra %s=%d is not within the range [%d, %d]", //$NON-NLS-1$
							"com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME",
							volume, 0, maxValue));
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A boolean in the app's config overrides the default.
	 */
	@Override
	public final boolean isSupported(final Context context)
	{
		if (null == context)
			throw new IllegalArgumentException(
					"context cannot be null"); //$NON-NLS-1$

		final GenericConfig config = LocaleApplication.getCache(
				context)
				.getConfiguration().genericConfig;

		boolean supported;

		// When the config holds this boolean, it decides support outright. Otherwise the
		// superclass default applies.
		if (config
				.hasBoolean("RIVrdHAsMCGVRyjYC8NSF0TUv"))
		{
			supported = config
					.getBoolean("RIVrdHAsMCGVRyjYC8NSF0TUv",
							true);

			final Object[] logArgs = new Object[]
			{ supported };
		}
		else
			supported = super.isSupported(context);

		return supported;
	}
}
