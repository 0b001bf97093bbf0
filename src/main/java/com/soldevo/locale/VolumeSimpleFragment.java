/*
 * Edits the ringer volume and vibrate choice with a seek bar and a check box, then stores them in
 * an Intent as a bundle and a blurb. The seek bar's maximum comes from the ringer stream. On a
 * fresh start, an incoming bundle from the activity's intent is checked, adjusted and copied into
 * the controls; otherwise a default level is set. The views found in onCreateView are wired in
 * onViewCreated and read back by writeToIntent.
 */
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

public final class VolumeSimpleFragment extends Fragment implements View.OnClickListener, PluginConfiguration
{
	private SeekBar seekBar = null;
	private CheckedTextView vibrateToggle = null;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.fragment_activity_edit_volume_simple, container, false);
		this.seekBar = (SeekBar)root.findViewById(R.id.progress1);
		this.vibrateToggle = (CheckedTextView)root.findViewById(R.id.text1);
		return root;
	}

	@Override
	public final void onViewCreated(final View fragmentRoot, final Bundle savedInstanceState)
	{
		super.onViewCreated(fragmentRoot, savedInstanceState);
		this.vibrateToggle.setOnClickListener(this);
		final AudioManager audioManager;
		audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The progress scale matches the ringer stream's steps, so a progress value is a stream
		// volume index.
		this.seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
		// After recreation the framework restores the widgets' state, so initial values are
		// applied only on first creation.
		if (savedInstanceState == null)
		{
			if (getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE") != null)
			{
				final Bundle asdf = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
				final VolumeSetting volumeSetting = VolumeSetting.getInstance(getActivity().getPackageName());
				try
				{
					volumeSetting.checkBundle(asdf);
				}
				catch (final BundleException e)
				{
					// An invalid incoming bundle ends in an unchecked exception rather than in
					// wrong values on screen.
					throw new RuntimeException(e);
				}
				final Bundle newAsdf = volumeSetting.adjustVolumes(getActivity().getApplicationContext(), asdf);
				this.seekBar.setProgress(newAsdf.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME"));
				this.vibrateToggle.setChecked(newAsdf.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE"));
			}
			else
			{
				// The default is 80 percent of the maximum, rounded; for a maximum of 15 this
				// gives round(12.0) = 12.
				this.seekBar.setProgress(Math.round(0.8F * this.seekBar.getMax()));
			}
		}
	}

	@Override
	public final boolean writeToIntent(final Intent intent)
	{
		// The same progress, maximum and checked values fill both argument pairs of createBundle.
		final Bundle asdf = VolumeSetting.createBundle(this.seekBar.getProgress(), this.seekBar.getMax(), this.vibrateToggle.isChecked(), this.seekBar.getProgress(), this.seekBar.getMax(), this.vibrateToggle.isChecked());
		intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", asdf);
		intent.putExtra("com.soldevo.locale.intent.extra.BLURB", VolumeSetting.getBlurb(getActivity().getApplicationContext(), asdf));
		return true;
	}

	@Override
	public final void onClick(final View view)
	{
		// A CheckedTextView does not toggle itself on click, so the handler flips it here.
		if ((view instanceof CheckedTextView)) {
			((CheckedTextView)view).toggle();
		}
	}
}
