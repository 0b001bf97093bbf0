/*
 * Lets the user pick a Wi-Fi on or off state from a single-choice list built from the
 * R.array.wifi_states strings. A saved bundle, after validation, preselects the matching entry. On
 * finish the checked entry becomes a boolean state plus a blurb in the returned intent. A help
 * text quoting the number 2000 is shown only when the Wi-Fi condition reports it is in use.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.R;
import com.soldevo.locale.WifiCondition;
import com.soldevo.locale.WifiSetting;

import java.text.DecimalFormat;

public final class WifiSettingActivity extends AbstractPluginActivity
{
    /**
     * List of choices in the UI, only 1 can be selected.
     */
    private ListView wifiList = null;
    
	@Override
	public final void finish()
	{
		// With no entry checked the position is -1, so no result is set and the caller gets the
		// default canceled result.
		if (!dontSave && -1 != wifiList.getCheckedItemPosition())
		{
			// The position is turned into the resource ID of the string at that index, so the
			// checks below do not depend on the array's order.
			final int checkedStringResource = LocaleHelper.getTypedResourceId(getApplicationContext(), R.array.wifi_states, wifiList.getCheckedItemPosition());

			final Intent returnIntent = new Intent();

			final Bundle resultBundle = new Bundle();
			
			if (checkedStringResource == R.string.wifi_list_on)
			{
				resultBundle.putBoolean("com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE", true);
				returnIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.wifi_blurb_on));
			}
			else if (checkedStringResource == R.string.wifi_list_off)
			{
				resultBundle.putBoolean("com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE", false);
				returnIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.wifi_blurb_off));
			}
			else
			{
				// The array is expected to hold only the on and off entries; any other entry stops
				// here.
				throw new AssertionError();
			}

			returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);
			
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
		
		setContentView(R.layout.activity_edit_wifi);
		setTitle(PluginUtils.isHoneycombOrLater()
				? getString(R.string.app_name)
						: LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
								getString(R.string.wifi_name)));

		wifiList = (ListView)findViewById(R.id.list);
		
		wifiList.setAdapter(
				new ArrayAdapter<String>(
						this,
						android.R.layout.simple_list_item_single_choice,
						android.R.id.text1,
						getResources().getStringArray(R.array.wifi_states)));

		// On recreation nothing is checked here; the list keeps its own checked state.
		if (savedInstanceState == null)
		{
			final Bundle configurationBundle = getIntent().getBundleExtra(
					"com.soldevo.locale.intent.extra.BUNDLE");

			if (null != configurationBundle)
			{
				final PluginComponent wifiCondition = WifiSetting
						.getInstance(getPackageName());
				try
				{
					// An invalid bundle makes checkBundle throw, and the activity fails at once as
					// an unchecked exception.
					wifiCondition.checkBundle(configurationBundle);
				}
				catch (final BundleException e)
				{
					throw new RuntimeException(e);
				}

				final boolean savedState = configurationBundle.getBoolean("com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE");

				if (savedState == true)
				{
					wifiList.setItemChecked(
							LocaleHelper.getTypedArrayIndex(getApplicationContext(), R.array.wifi_states, R.string.wifi_list_on),
							true);
				}
				else
				{
					wifiList.setItemChecked(
							LocaleHelper.getTypedArrayIndex(getApplicationContext(), R.array.wifi_states, R.string.wifi_list_off),
							true);
				}
			}

		}

		final TextView warningView = (TextView)findViewById(R.id.text1);

		// The number is formatted with the locale's digit grouping, e.g. "2,000" in US English.
		warningView.setText(getString(R.string.wifi_help, DecimalFormat.getIntegerInstance().format(2000L)));

		// The warning stays visible only while the Wi-Fi condition reports it is in use.
		if (!WifiCondition.newInstance(getPackageName()).isInUse(
				getApplicationContext()))
		{
			warningView.setVisibility(View.GONE);
		}
	}
	
}
