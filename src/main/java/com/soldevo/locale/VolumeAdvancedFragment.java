package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SeekBar;

/**
 * Fragment for configuring audio volumes.
 */
public final class VolumeAdvancedFragment extends Fragment implements View.OnClickListener, PluginConfiguration
{

    /**
     * Seekbar for ringer volume.
     */
    private SeekBar ringerSeekBar = null;

    /**
     * CheckBox for ringer vibrate.
     */
    private CheckedTextView ringerVibrateCheck = null;

    /**
     * SeekBar for notification volume.
     */
    private SeekBar notificationSeekBar = null;

    /**
     * CheckBox for notification vibrate.
     */
    private CheckedTextView notificationVibrateCheck = null;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The widget fields become non-null here and are used by onViewCreated and writeToIntent.
        final View view = inflater.inflate(R.layout.fragment_activity_edit_volume_advanced, container, false);
        ringerSeekBar = (SeekBar) view.findViewById(R.id.progress1);
        notificationSeekBar = (SeekBar) view.findViewById(R.id.progress2);
        ringerVibrateCheck = (CheckedTextView) view.findViewById(R.id.text1);
        notificationVibrateCheck = (CheckedTextView) view.findViewById(R.id.text2);
        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // CheckedTextView does not toggle itself; onClick below does the toggling.
        ringerVibrateCheck.setOnClickListener(this);
        notificationVibrateCheck.setOnClickListener(this);

        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The maximums must be set before any progress; the 80% defaults below are computed from
        // getMax.
        ringerSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        notificationSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));

        /*
         * Determine if we're restoring the state of this Activity.  If Android
         * destroyed and created it, we need to restore the state of its widgets.
         */
        if (savedInstanceState == null)
        {
            /*
             * Determine whether to update the default values of the widgets based on whether we're editing
             * a setting or starting a new one. Editing a setting is simple: just update the value in the
             * bundle that was passed to us.
             */
            if (getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE") != null)
            {
                /*
                 * This is where the setting is updated when editing the setting
                 */
                final Bundle bundle = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

                // Validates and adjusts the incoming bundle through this package's VolumeSetting
                // instance.
                final VolumeSetting audioAdjuster = VolumeSetting.getInstance(getActivity().getPackageName());

                try
                {
                    audioAdjuster.checkBundle(bundle);
                }
                catch (final BundleException e)
                {
                    // An invalid bundle is rethrown unchecked, so the fragment fails to start
                    // instead of showing wrong values.
                    throw new RuntimeException(e);
                }

                // The widgets are filled from the bundle returned by adjustVolumes, not from the
                // incoming one.
                final Bundle audioBundle = audioAdjuster.adjustVolumes(getActivity().getApplicationContext(), bundle);

                ringerSeekBar.setProgress(audioBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME"));
                notificationSeekBar.setProgress(audioBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME"));
                ringerVibrateCheck.setChecked(audioBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE"));
                notificationVibrateCheck.setChecked(audioBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"));

            }
            else
            {
                /*
                 * If creating a new setting, this is where we set the values for
                 * widgets that should be set by default
                 */
                ringerSeekBar.setProgress(Math.round(ringerSeekBar.getMax() * 0.8f));
                // Defaults to 80% of the maximum, rounded; a maximum of 7 gives round(5.6) = 6.
                notificationSeekBar.setProgress(Math.round(notificationSeekBar.getMax() * 0.8f));
            }
        }
    }

    @Override
    public final boolean writeToIntent(final Intent intent)
    {
        /*
         * Writes the data from the widgets into a Bundle and the blurb into the Intent.
         */

        final Bundle resultBundle = VolumeSetting.createBundle(ringerSeekBar.getProgress(),
                ringerSeekBar.getMax(),
                ringerVibrateCheck.isChecked(),
                notificationSeekBar.getProgress(),
                notificationSeekBar.getMax(),
                notificationVibrateCheck.isChecked());

        // Both progress and maximum go into the bundle, alongside the vibrate flags.
        intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);

        intent.putExtra("com.soldevo.locale.intent.extra.BLURB", VolumeSetting.getBlurb(getActivity().getApplicationContext(), resultBundle));

        // This fragment always reports its configuration as written.
        return true;
    }

    @Override
    public final void onClick(final View v)
    {
        // Only CheckedTextView clicks toggle; other views are ignored.
        if (v instanceof CheckedTextView)
        {
            ((CheckedTextView) v).toggle();
        }
    }
}
