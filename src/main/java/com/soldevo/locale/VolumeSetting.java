package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.soldevo.locale.ui.activities.VolumeSettingActivity;

/**
 * Setting that controls the ringer and notification volumes along with their vibrate settings.
 */
public final class VolumeSetting extends AbstractSetting
{
    /**
     * The int ringer volume (between 0 and {@link #INT_RINGER_VOLUME_MAX}).
     */
    private static final String INT_RINGER_VOLUME = "com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME"; //$NON-NLS-1$

    /**
     * The int ringer volume max.
     */
    private static final String INT_RINGER_VOLUME_MAX = "com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX"; //$NON-NLS-1$

    /**
     * The ringer boolean vibrate flag
     */
    private static final String BOOLEAN_RINGER_VIBRATE = "com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE"; //$NON-NLS-1$

    /**
     * The int volume of notifications (between 0 and {@link #INT_NOTIFICATION_VOLUME_MAX})
     */
    private static final String INT_NOTIFICATION_VOLUME = "com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME"; //$NON-NLS-1$

    /**
     * The int notification volume max.
     */
    private static final String INT_NOTIFICATION_VOLUME_MAX = "com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX"; //$NON-NLS-1$

    /**
     * The notification boolean vibrate flag
     */
    private static final String BOOLEAN_NOTIFICATION_VIBRATE = "com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"; //$NON-NLS-1$

    /**
     * Boolean flag indicating advanced options should be shown.
     */
    private static final String BOOLEAN_UI_ADVANCED_MODE = "com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE"; //$NON-NLS-1$

    /**
     * The singleton instance.
     */
    private static VolumeSetting instance = null;

    /**
     * Private constructor.
     * 
     * @param name The name for the setting.
     */
    private VolumeSetting(final String name)
    {
        super(name, VolumeSettingActivity.class.getName());
    }

    /**
     * @param ringerVolume Between [0, {@code ringerVolumeMax}]
     * @param ringerVolumeMax The maximum volume
     * @param ringerVibrate If the phone should vibrate on calls
     * @param notificationVolume Between [0, {@code notificationVolumeMax}]
     * @param notificationVolumeMax The maximum volume
     * @param notificationVibrate If the phone should vibrate on notification
     * @return Bundle with the volume settings.
     */
    public static Bundle createBundle(final int ringerVolume, final int ringerVolumeMax, final boolean ringerVibrate, final int notificationVolume, final int notificationVolumeMax, final boolean notificationVibrate)
    {
        final Bundle result = new Bundle();

        result.putInt(INT_RINGER_VOLUME, ringerVolume);
        result.putInt(INT_RINGER_VOLUME_MAX, ringerVolumeMax);
        result.putBoolean(BOOLEAN_RINGER_VIBRATE, ringerVibrate);
        result.putInt(INT_NOTIFICATION_VOLUME, notificationVolume);
        result.putInt(INT_NOTIFICATION_VOLUME_MAX, notificationVolumeMax);
        result.putBoolean(BOOLEAN_NOTIFICATION_VIBRATE, notificationVibrate);

        /**
         * If both volume ratios and vibrate modes are equal, then advanced UI is not necessary.
         */
        if (0 == Float.compare(((float) ringerVolume / ringerVolumeMax), ((float) notificationVolume / notificationVolumeMax)) && ringerVibrate == notificationVibrate)
        {
            result.putBoolean(BOOLEAN_UI_ADVANCED_MODE, false);
        } else
        {
            result.putBoolean(BOOLEAN_UI_ADVANCED_MODE, true);
        }

        return result;
    }

    /**
     * @return The singleton instance.
     */
    public static synchronized VolumeSetting getInstance(final String name)
    {
        // The name is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (null == instance)
        {
            instance = new VolumeSetting(name);
        }

        return instance;
    }

    private static void setRingerVolume(final AudioManager audioManager, final int volume, final boolean vibrate)
    {
        // A flags value of 0 changes the volume without showing any volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0 /* flags */);
        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrate ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
    }

    /**
     * Sets the device ringer mode: vibrate or silent when both volumes are 0 and both vibrate flags agree, otherwise normal.
     */
    private static void setRingerMode(final AudioManager audioManager, final int ringerVolume, final boolean ringerVibrate, final int notificationVolume, final boolean notificationVibrate)
    {
        final int ringerMode;

        // Vibrate or silent mode is chosen only when both volumes are 0 and both vibrate flags
        // agree. Mixed flags at zero volume fall back to normal mode.
        if (0 == ringerVolume && 0 == notificationVolume)
        {
            if (ringerVibrate && notificationVibrate)
            {
                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
            } else if (false == ringerVibrate && false == notificationVibrate)
            {
                ringerMode = AudioManager.RINGER_MODE_SILENT;
            } else
            {
                ringerMode = AudioManager.RINGER_MODE_NORMAL;
            }
        } else
        {
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        }

        audioManager.setRingerMode(ringerMode);
    }

    private static void setNotificationVolume(final AudioManager audioManager, final int volume, final boolean vibrate)
    {
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0 /* flags */);

        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
    }

    /**
     * Assumes that the ringer volume and notification volume only differ in advanced mode
     */
    public static String getBlurb(final Context context, final Bundle bundle)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (null == bundle)
        {
            throw new IllegalArgumentException("bundle cannot be null");
        }

        final int ringerVolume = bundle.getInt(INT_RINGER_VOLUME);
        final int ringerVolumeMax = bundle.getInt(INT_RINGER_VOLUME_MAX);
        final boolean ringerVibrate = bundle.getBoolean(BOOLEAN_RINGER_VIBRATE);
        final int notificationVolume = bundle.getInt(INT_NOTIFICATION_VOLUME);
        final int notificationVolumeMax = bundle.getInt(INT_NOTIFICATION_VOLUME_MAX);
        final boolean notificationVibrate = bundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE);

        final String result;

        // No validation is done here, so the bundle is expected to have passed checkBundle. A
        // missing int reads as 0, and Float.compare treats 0/0 (NaN) on both sides as equal.
        if (0 == Float.compare(((float) ringerVolume / ringerVolumeMax), ((float) notificationVolume / notificationVolumeMax)) && ringerVibrate == notificationVibrate)
        {
            // The percentage is rounded from the ratio. For example, 5 of 7 gives 71.4, which
            // displays as 71.
            result = context.getString(ringerVibrate ? R.string.volume_blurb_vibrate : R.string.volume_blurb_novibrate, Integer.valueOf(Math.round(((float) ringerVolume / ringerVolumeMax) * 100)));
        } else
        {
            final int id;

            if (ringerVibrate && notificationVibrate)
            {
                id = R.string.volume_blurb_both_vibrate_vibrate;
            } else if (ringerVibrate && false == notificationVibrate)
            {
                id = R.string.volume_blurb_both_vibrate_novibrate;

            } else if (false == ringerVibrate && notificationVibrate)
            {
                id = R.string.volume_blurb_both_novibrate_vibrate;
            } else
            {
                id = R.string.volume_blurb_both_novibrate_novibrate;
            }

            // Both percentages are passed in ringer-then-notification order, which every advanced
            // string resource must follow.
            result = context.getString(id, Integer.valueOf(Math.round(((float) ringerVolume / ringerVolumeMax) * 100)), Integer.valueOf(Math.round(((float) notificationVolume / notificationVolumeMax) * 100)));
        }

        return result;
    }

    @Override
    public final String getLabel(final Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        final String result;

        // Without telephony there is no ringer to control, so the label names only the
        // notification volume, matching how adjustVolumes folds the ringer values onto it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            result = super.getLabel(context);
        } else
        {
            result = context.getString(R.string.volume_name_notification);
        }

        return result;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle)
    {
        try
        {
            // A bundle that fails validation is a programming error here, so it is rethrown
            // unchecked rather than ignored.
            checkBundle(bundle);
        } catch (final BundleException e)
        {
            throw new RuntimeException(e);
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The bundle is scaled to the current device's stream ranges before use. Without
        // telephony, advanced settings are also folded onto the notification values.
        final Bundle modifiedBundle = adjustVolumes(context, bundle);

        final int ringerVolume = modifiedBundle.getInt(INT_RINGER_VOLUME);
        final boolean ringerVibrate = modifiedBundle.getBoolean(BOOLEAN_RINGER_VIBRATE);
        final int notificationVolume = modifiedBundle.getInt(INT_NOTIFICATION_VOLUME);
        final boolean notificationVibrate = modifiedBundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE);

        if (PluginUtils.isIceCreamSandwichOrLater())
        {
            // Notifications are linked to the ring volume before either stream is written. The
            // ringer volume is written after the notification volume, so its value is the last one
            // applied.
            Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", 1); //$NON-NLS-1$
            setNotificationVolume(audioManager, notificationVolume, notificationVibrate);
            setRingerVolume(audioManager, ringerVolume, ringerVibrate);
            // Passing the ringer values twice means only the ringer volume and vibrate flag decide
            // the ringer mode on this branch.
            setRingerMode(audioManager, ringerVolume, ringerVibrate, ringerVolume, ringerVibrate);
        } else
        {
            // Unlinking first lets the ringer and notification streams be written independently
            // below. The link is then restored only when both end up identical.
            Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", 0); //$NON-NLS-1$

            setRingerMode(audioManager, ringerVolume, ringerVibrate, notificationVolume, notificationVibrate);
            setRingerVolume(audioManager, ringerVolume, ringerVibrate);
            setNotificationVolume(audioManager, notificationVolume, notificationVibrate);

            /*
             * The notification volume is linked to the ringer volume only when both the volumes and the
             * vibrate settings are identical.
             */
            if (ringerVolume == notificationVolume && ringerVibrate == notificationVibrate)
            {
                Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", 1); //$NON-NLS-1$
            } else
            {
                Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", 0); //$NON-NLS-1$
            }
        }
    }

    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException
    {
        super.checkBundle(bundle);

        if (!bundle.containsKey(INT_RINGER_VOLUME))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", INT_RINGER_VOLUME)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(INT_RINGER_VOLUME_MAX))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", INT_RINGER_VOLUME_MAX)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(BOOLEAN_RINGER_VIBRATE))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", BOOLEAN_RINGER_VIBRATE)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(INT_NOTIFICATION_VOLUME))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", INT_NOTIFICATION_VOLUME)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(INT_NOTIFICATION_VOLUME_MAX))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", INT_NOTIFICATION_VOLUME_MAX)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(BOOLEAN_NOTIFICATION_VIBRATE))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", BOOLEAN_NOTIFICATION_VIBRATE)); //$NON-NLS-1$
        }

        if (!bundle.containsKey(BOOLEAN_UI_ADVANCED_MODE))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", BOOLEAN_UI_ADVANCED_MODE)); //$NON-NLS-1$
        }

        // Together with the seven required keys above, an exact count of 7 rejects any bundle
        // carrying an extra key, so a new extra must be added both here and to this count.
        if (7 != bundle.keySet().size())
        {
            throw new BundleException(String.format("bundle must contain 7 keys, but currently contains %d keys: %s", Integer.valueOf(bundle.keySet().size()), bundle.keySet().toString())); //$NON-NLS-1$
        }

        /*
         * Check the ringer volume.  This first verifies the type, then the values.
         */
        {
            // Integer.MIN_VALUE here means the extra is either absent or not an int. The second
            // read below tells a stored MIN_VALUE apart from those cases.
            final int ringerVolume = bundle.getInt(INT_RINGER_VOLUME, Integer.MIN_VALUE);
            final int ringerVolumeMax = bundle.getInt(INT_RINGER_VOLUME_MAX, Integer.MIN_VALUE);

            /*
             * There's no way around this hack... the bundle only lets you retrieve default ints with a primitive default value, so look for a different, unique value.
             */
            if (Integer.MIN_VALUE == ringerVolume && Integer.MAX_VALUE == bundle.getInt(INT_RINGER_VOLUME, Integer.MAX_VALUE))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", INT_RINGER_VOLUME)); //$NON-NLS-1$
            }

            /*
             * This hack is repeated from above.
             */
            if (Integer.MIN_VALUE == ringerVolumeMax && Integer.MAX_VALUE == bundle.getInt(INT_RINGER_VOLUME_MAX, Integer.MAX_VALUE))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", INT_RINGER_VOLUME_MAX)); //$NON-NLS-1$
            }

            // A max of 0 is allowed. In that case the range check below forces the volume to be
            // exactly 0.
            if (ringerVolumeMax < 0)
            {
                throw new BundleException(String.format("Extra %s=%d cannot be less than %d", INT_RINGER_VOLUME_MAX, ringerVolumeMax, Integer.valueOf(0))); //$NON-NLS-1$
            }

            if (ringerVolume < 0 || ringerVolume > ringerVolumeMax)
            {
                throw new BundleException(String.format("Extra %s=%d is not within the range [%d, %d]", INT_RINGER_VOLUME, ringerVolume, Integer.valueOf(0), ringerVolumeMax)); //$NON-NLS-1$
            }
        }

        /*
         * Check the notification volume
         */
        {
            final int notificationVolume = bundle.getInt(INT_NOTIFICATION_VOLUME, Integer.MIN_VALUE);
            final int notificationVolumeMax = bundle.getInt(INT_NOTIFICATION_VOLUME_MAX, Integer.MIN_VALUE);

            /*
             * There's no way around the hack... the bundle only lets you retrieve default ints with a primitive default value, so look for a different, unique value.
             */
            if (Integer.MIN_VALUE == notificationVolume && Integer.MAX_VALUE == bundle.getInt(INT_NOTIFICATION_VOLUME, Integer.MAX_VALUE))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", INT_NOTIFICATION_VOLUME)); //$NON-NLS-1$
            }

            /*
             * This hack is repeated from above.
             */
            if (Integer.MIN_VALUE == notificationVolumeMax && Integer.MAX_VALUE == bundle.getInt(INT_NOTIFICATION_VOLUME_MAX, Integer.MAX_VALUE))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", INT_NOTIFICATION_VOLUME_MAX)); //$NON-NLS-1$
            }

            if (notificationVolumeMax < 0)
            {
                throw new BundleException(String.format("Extra %s=%d cannot be less than %d", INT_NOTIFICATION_VOLUME_MAX, notificationVolumeMax, Integer.valueOf(0))); //$NON-NLS-1$
            }

            if (notificationVolume < 0 || notificationVolume > notificationVolumeMax)
            {
                throw new BundleException(String.format("Extra %s=%d is not within the range [%d, %d]", INT_NOTIFICATION_VOLUME, notificationVolume, Integer.valueOf(0), notificationVolumeMax)); //$NON-NLS-1$
            }
        }

        /*
         * Ensure the ringer vibrate setting is valid.
         */
        {
            /*
             * There's no way around this hack... the bundle only lets you retrieve default booleans with a primitive default value, so compare the results for two different defaults.
             */
            if (bundle.getBoolean(BOOLEAN_RINGER_VIBRATE, false) != bundle.getBoolean(BOOLEAN_RINGER_VIBRATE, true))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", BOOLEAN_RINGER_VIBRATE)); //$NON-NLS-1$
            }
        }

        /*
         * Ensure the notification vibrate setting is valid.
         */
        {
            /*
             * There's no way around this hack... the bundle only lets you retrieve default booleans with a primitive default value, so compare the results for two different defaults.
             */
            if (bundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE, false) != bundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE, true))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", BOOLEAN_NOTIFICATION_VIBRATE)); //$NON-NLS-1$
            }
        }

        /*
         * Ensure advanced mode is a valid type
         */
        {
            /*
             * There's no way around this hack... the bundle only lets you retrieve default booleans with a primitive default value, so compare the results for two different defaults.
             */
            if (bundle.getBoolean(BOOLEAN_UI_ADVANCED_MODE, false) != bundle.getBoolean(BOOLEAN_UI_ADVANCED_MODE, true))
            {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", BOOLEAN_UI_ADVANCED_MODE)); //$NON-NLS-1$
            }

            // A non-advanced bundle only needs equal vibrate flags here; its volume ratios are not
            // compared.
            if (!bundle.getBoolean(BOOLEAN_UI_ADVANCED_MODE))
            {
                if (bundle.getBoolean(BOOLEAN_RINGER_VIBRATE) != bundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE))
                {
                    throw new BundleException(String.format("Extra %s and %s are different, so advanced mode must be enabled", BOOLEAN_RINGER_VIBRATE, BOOLEAN_NOTIFICATION_VIBRATE)); //$NON-NLS-1$
                }
            }

            if (bundle.getBoolean(BOOLEAN_UI_ADVANCED_MODE))
            {
                // This must use the same ratio-and-vibrate test as createBundle, or a bundle built
                // there could be rejected here. Comparing ratios rather than raw volumes lets 5 of
                // 10 match 7 of 14.
                if (0 == Float.compare((float) bundle.getInt(INT_RINGER_VOLUME) / bundle.getInt(INT_RINGER_VOLUME_MAX), (float) bundle.getInt(INT_NOTIFICATION_VOLUME) / bundle.getInt(INT_NOTIFICATION_VOLUME_MAX)) && bundle.getBoolean(BOOLEAN_RINGER_VIBRATE) == bundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE))
                {
                    throw new BundleException("Extras are all the same, advanced mode shouldn't be enabled"); //$NON-NLS-1$
                }

            }
        }
    }

    /**
     * Scales the ringer and notification volumes to the device's maximum stream volumes. On devices without
     * telephony in advanced mode, the notification settings are also used for the ringer.
     * 
     * @param context Application context.  Cannot be null.
     * @param toAdjust Bundle to adjust.  Cannot be null and must pass {@link #checkBundle(Bundle)}.
     * @return Either a new {@link Bundle} with the adjusted settings, or the original settings if no change is needed
     */
    public final Bundle adjustVolumes(final Context context, final Bundle toAdjust)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }
        if (null == toAdjust)
        {
            throw new IllegalArgumentException("toAdjust cannot be null"); //$NON-NLS-1$
        }
        try
        {
            checkBundle(toAdjust);
        } catch (final BundleException e)
        {
            throw new IllegalArgumentException(e);
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // This stays null until some change is needed, so the caller's bundle is copied at most
        // once.
        Bundle modifiedBundle = null;

        /**
         * Without telephony hardware, the notification settings in advanced mode are used for the ringer as well
         */
        if (toAdjust.getBoolean(BOOLEAN_UI_ADVANCED_MODE) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            // Copies the bundle so the caller's instance is never mutated. The result is a plain,
            // non-advanced bundle that mirrors the notification values.
            modifiedBundle = new Bundle(toAdjust);
            modifiedBundle.putInt(INT_RINGER_VOLUME, modifiedBundle.getInt(INT_NOTIFICATION_VOLUME));
            modifiedBundle.putInt(INT_RINGER_VOLUME_MAX, modifiedBundle.getInt(INT_NOTIFICATION_VOLUME_MAX));
            modifiedBundle.putBoolean(BOOLEAN_RINGER_VIBRATE, modifiedBundle.getBoolean(BOOLEAN_NOTIFICATION_VIBRATE));
            modifiedBundle.putBoolean(BOOLEAN_UI_ADVANCED_MODE, false);
        }

        {
            final int ringerVolume = (null == modifiedBundle ? toAdjust : modifiedBundle).getInt(INT_RINGER_VOLUME);
            final int ringerVolumeMax = (null == modifiedBundle ? toAdjust : modifiedBundle).getInt(INT_RINGER_VOLUME_MAX);
            final int deviceMaxForRinger = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

            // A bundle saved with a different stream max, for example on another device, is
            // rescaled here. When the max already matches, the volume is passed through as is.
            if (ringerVolumeMax != deviceMaxForRinger)
            {
                if (null == modifiedBundle)
                {
                    modifiedBundle = new Bundle(toAdjust);
                }

                // Zero is kept as zero without dividing. This is also the only path when the saved
                // max is 0, since checkBundle then forces the volume to 0.
                if (0 == ringerVolume)
                {
                    modifiedBundle.putInt(INT_RINGER_VOLUME, 0);
                } else
                {
                    // Rescales to the device range, but never lets a nonzero volume round down to
                    // silence. For example, 1 of 15 on a device max of 7 gives 0.47, which rounds
                    // to 0 and is raised to 1, while 10 of 15 gives 4.67, which rounds to 5.
                    modifiedBundle.putInt(INT_RINGER_VOLUME, Math.max(1, Math.round((((float) deviceMaxForRinger / ringerVolumeMax)) * ringerVolume)));
                }
                modifiedBundle.putInt(INT_RINGER_VOLUME_MAX, deviceMaxForRinger);
            }
        }

        {
            final int notificationVolume = toAdjust.getInt(INT_NOTIFICATION_VOLUME);
            final int notificationVolumeMax = toAdjust.getInt(INT_NOTIFICATION_VOLUME_MAX);
            final int deviceMaxForNotification = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

            if (notificationVolumeMax != deviceMaxForNotification)
            {
                if (null == modifiedBundle)
                {
                    modifiedBundle = new Bundle(toAdjust);
                }

                if (0 == notificationVolume)
                {
                    modifiedBundle.putInt(INT_NOTIFICATION_VOLUME, 0);
                } else
                {
                    // Same scaling as the ringer: a nonzero notification volume always stays at
                    // least 1 after scaling.
                    modifiedBundle.putInt(INT_NOTIFICATION_VOLUME, Math.max(1, Math.round((((float) deviceMaxForNotification / notificationVolumeMax)) * notificationVolume)));
                }
                modifiedBundle.putInt(INT_NOTIFICATION_VOLUME_MAX, deviceMaxForNotification);
            }
        }

        // A new bundle is returned only when something changed. Otherwise the caller gets the same
        // instance back, so it must not be modified.
        if (null != modifiedBundle)
        {
            return modifiedBundle;
        }

        return toAdjust;
    }

    @Override
    public final boolean isSupported(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

        /*
         * A configured value takes precedence over the local checks.
         */
        if (config.hasBoolean("jhmbYwNQvXGYUclK4aawJdr9m")) //$NON-NLS-1$
        {
            return config.getBoolean("jhmbYwNQvXGYUclK4aawJdr9m", true); //$NON-NLS-1$
        }

        // Every fire call writes Settings.System values, which need WRITE_SETTINGS. Without that
        // permission the setting reports itself unsupported.
        if (context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_SETTINGS, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
        {
            return false;
        }

        return super.isSupported(context);
    }
}
