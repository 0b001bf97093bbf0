/*
 * Hosts the volume editors as tab pages through TabPagerController, with the set of pages decided
 * by the device. Without telephony only the notification page is shown; from Jelly Bean on only
 * the basic page; otherwise basic and advanced tabs, with the saved bundle choosing which opens
 * first. On finish, whichever page is current writes the result into the returned intent.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import com.soldevo.locale.VolumeAdvancedFragment;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.VolumeSimpleFragment;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.VolumeNotificationFragment;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.R;
import com.soldevo.locale.TabPagerController;
import com.soldevo.locale.PluginConfiguration;
import com.soldevo.locale.VolumeSetting;

public final class VolumeSettingActivity extends AbstractPluginActivity
{	
	/**
	 * Both are assigned in onCreate and read in finish to find the page currently on screen.
	 */
	private TabHost      mTabHost  = null;
	private TabPagerController mAdapter = null;
	
	@Override
	public final void finish()
	{
		if (!dontSave)
		{
			// The fragment at the current tab index must implement PluginConfiguration, since it
			// is cast without a check.
			final PluginConfiguration settingsFragment = (PluginConfiguration) mAdapter.getFragment(mTabHost.getCurrentTab());
			
			final Intent intent = new Intent();
			// When writeToIntent returns false no result is set, so the caller gets the activity's
			// default RESULT_CANCELED.
			if (settingsFragment.writeToIntent(intent))
			{
				setResult(RESULT_OK, intent);
			}
		}
		
		super.finish();
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
		
		setContentView(R.layout.activity_edit_volume);
		setTitle(PluginUtils.isHoneycombOrLater()
				? getString(R.string.app_name)
						: LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
								getString(R.string.volume_name)));

		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		final ViewPager viewPager = (ViewPager)findViewById(R.id.pager);

		mAdapter = new TabPagerController(this, mTabHost, viewPager);
		// A TabHost found by ID must have setup called before tabs are added to it.
		mTabHost.setup();

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			/*
			 * Without telephony, only a single page is shown and the tabs are
			 * hidden.
			 */

			mAdapter
			.addTab(
					mTabHost.newTabSpec(
							VolumeNotificationFragment.class.getName())
							.setIndicator(
									getString(R.string.empty_string), null),
									VolumeNotificationFragment.class);

			mTabHost.setCurrentTabByTag(VolumeNotificationFragment.class.getName());
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}
		else if (PluginUtils.isJellyBeanOrLater())
		{
			/*
			 * Only the basic tab is shown and the tabs are hidden.
			 */
			mAdapter
			.addTab(
					mTabHost.newTabSpec(
							VolumeSimpleFragment.class.getName())
							.setIndicator(getString(R.string.volume_tab_basic)),
							VolumeSimpleFragment.class);

			mTabHost.setCurrentTabByTag(VolumeSimpleFragment.class.getName());
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}
		else
		{
			/*
			 * Show both the basic and the advanced tab.
			 */
			mAdapter
			.addTab(
					mTabHost.newTabSpec(
							VolumeSimpleFragment.class.getName())
							.setIndicator(getString(R.string.volume_tab_basic)),
							VolumeSimpleFragment.class);

			mAdapter.addTab(
					mTabHost.newTabSpec(
							VolumeAdvancedFragment.class.getName())
							.setIndicator(getString(R.string.volume_tab_advanced)),
							VolumeAdvancedFragment.class);

			// Only in the two-tab case does the saved bundle pick the starting tab; on recreation
			// the tab host keeps its own selection.
			if (savedInstanceState == null)
			{
				final Bundle settings = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

				if (null != settings)
				{
					final VolumeSetting setting = VolumeSetting.getInstance(getPackageName());

					try
					{
						setting.checkBundle(settings);
					}
					catch (final BundleException e)
					{
						throw new RuntimeException(e);
					}

					// The advanced-mode flag is read from the bundle adjustVolumes returns, not
					// from the raw saved bundle.
					final Bundle convertedVolume = setting.adjustVolumes(getApplicationContext(), settings);

					if (convertedVolume.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", false))
					{
						mTabHost.setCurrentTabByTag(VolumeAdvancedFragment.class.getName());
					}
					else
					{
						mTabHost.setCurrentTabByTag(VolumeSimpleFragment.class.getName());
					}
				}
			}
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// From Honeycomb on, the title shows the app name, so the breadcrumb title is moved to the
		// action bar subtitle.
		if (PluginUtils.isHoneycombOrLater())
		{
			getActionBar()
					.setSubtitle(
							LocaleHelper.getBreadcrumbTitle(
									this,
									getIntent(),
									getString(R.string.volume_name)));
		}

		return true;
	}
}
