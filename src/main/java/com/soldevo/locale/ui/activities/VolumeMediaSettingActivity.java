/*
 * Edits a media volume level with a seek bar scaled to the device's maximum for the music stream.
 * When opened with a saved bundle, the bundle is checked, converted by
 * VolumeMediaSetting.adjustVolume and shown; otherwise the bar starts at half. On finish, the
 * chosen level and the bar's maximum are returned in a bundle with a percentage blurb, unless
 * dontSave is set.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.SeekBar;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.VolumeMediaSetting;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.R;

public final class VolumeMediaSettingActivity extends AbstractPluginActivity
{
    
	@Override
	public final void finish()
	{
		if (dontSave)
		{
			setResult(RESULT_CANCELED);
		}
		else
		{
			final Intent returnIntent = new Intent();

			final Bundle resultBundle = new Bundle();

			final SeekBar seekbar = (SeekBar)findViewById(R.id.progress1);

			final int seekbarProgress = seekbar.getProgress();

			resultBundle.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME", seekbarProgress);
			// The maximum is stored next to the level, so the pair records what fraction of the
			// range was chosen.
			resultBundle.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX", seekbar.getMax());

			returnIntent.putExtra(
					"com.soldevo.locale.intent.extra.BUNDLE",
					resultBundle);
			// The blurb shows a rounded percentage, e.g. progress 7 of max 15 gives 46.67, shown
			// as 47.
			returnIntent
			.putExtra(
					"com.soldevo.locale.intent.extra.BLURB",
					getString(
							R.string.volume_media_blurb_format,
							Integer.valueOf(Math.round(seekbarProgress/((float)seekbar.getMax()) * 100F))));

			setResult(RESULT_OK, returnIntent);
		}

		super.finish();
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
		
		setContentView(R.layout.activity_edit_media_volume);

		setTitle(PluginUtils.isHoneycombOrLater()
				? getString(R.string.app_name)
				: LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
						getString(R.string.volume_media_title)));

		final SeekBar seekbar = (SeekBar)findViewById(R.id.progress1);

		final int savedVolume;

		final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		final int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The maximum is set before any progress, so setProgress is not clamped to the bar's
		// default range.
		seekbar.setMax(volumeMax);

		// On recreation the seek bar restores its own progress, so nothing is set here.
		if (savedInstanceState == null)
		{
			final Bundle settings = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

			if (null == settings)
			{
				// Default is half the range, rounded: a maximum of 15 gives 7.5, which becomes 8.
				savedVolume = Math.round(0.5F * volumeMax);
			}
			else
			{
				try
				{
					// An invalid bundle makes checkBundle throw, and the activity fails at once as
					// an unchecked exception.
					VolumeMediaSetting.getInstance(getPackageName()).checkBundle(settings);
				}
				catch (final BundleException e)
				{
					throw new RuntimeException(e);
				}

				// The level shown is read from the bundle adjustVolume returns, not from the raw
				// saved bundle.
				final Bundle convertedVolume = VolumeMediaSetting.adjustVolume(audioManager, settings);

				savedVolume = convertedVolume.getInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME");
			}

			seekbar.setProgress(savedVolume);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		if (PluginUtils.isHoneycombOrLater())
		{
			getActionBar()
					.setSubtitle(
							LocaleHelper.getBreadcrumbTitle(this, getIntent(),
									getString(R.string.volume_media_title)));
		}

		return true;
	}
}
