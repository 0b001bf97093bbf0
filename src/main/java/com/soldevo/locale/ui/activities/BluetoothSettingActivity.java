/*
 * Lets the user pick Bluetooth on or off from a single-choice list and hands the choice back as a
 * result bundle plus a blurb. onCreate fills the list from R.array.bluetooth_states and, on first
 * creation, checks the row that matches the boolean in the forwarded bundle; finish maps the
 * checked row back to that boolean. Both directions go through LocaleHelper's array lookups, so
 * the on and off strings in that array are what link list rows to stored values.
 */
package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BluetoothSetting;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

/**
 * Locale Setting plug-in for Bluetooth on/off toggling.
 */
public final class BluetoothSettingActivity extends AbstractPluginActivity {

	/**
	 * List of the Bluetooth states to choose from.
	 */
	private ListView listView = null;

	@Override
	public final void finish() {

		/*
		 * Save the state.
		 */
		if (!dontSave && AdapterView.INVALID_POSITION != listView.getCheckedItemPosition()) {
			// The checked position is turned back into a string resource id, so the switch below
			// compares resource ids rather than row positions.
			final int selectedStringResId = LocaleHelper.getTypedResourceId(getApplicationContext(),
					R.array.bluetooth_states, listView.getCheckedItemPosition());

			final Intent resultIntent = new Intent();
			final Bundle resultBundle = new Bundle();
			switch (selectedStringResId) {
			case R.string.bluetooth_list_on: {
				resultBundle.putBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", true);
				resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.bluetooth_blurb_on));
				break;
			}
			case R.string.bluetooth_list_off: {
				resultBundle.putBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", false);
				resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.bluetooth_blurb_off));
				break;
			}
			// Any row whose string is neither the on entry nor the off entry ends here.
			default: {
				throw new AssertionError();
			}
			}

			resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);
			setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Remove corrupt extras before the Intent extras are read.
		 */
		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.activity_edit_bluetooth);

		/*
		 * Use the app name as title on Honeycomb or later, otherwise the breadcrumb title.
		 */
		setTitle(PluginUtils.isHoneycombOrLater() ? getString(R.string.app_name)
				: LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
						getString(R.string.bluetooth_name)));

		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, getResources().getStringArray(R.array.bluetooth_states)));

		// Only a fresh start reads the forwarded bundle; a recreated activity skips this block.
		if (savedInstanceState == null) {
			final Bundle forwardedBundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

			if (null != forwardedBundle) {
				final PluginComponent bundleManager = BluetoothSetting.getInstance(getPackageName());

				try {
					bundleManager.checkBundle(forwardedBundle);
				} catch (BundleException exception) {
					// A bundle that fails the check stops the activity with an exception instead
					// of opening with a guessed state.
					throw new RuntimeException(exception);
				}

				// A missing key reads as false, so the off row gets checked.
				final boolean state = forwardedBundle.getBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE");
				final int selectedStringResId = state ? R.string.bluetooth_list_on : R.string.bluetooth_list_off;

				listView.setItemChecked(
						LocaleHelper.getTypedArrayIndex(getApplicationContext(), R.array.bluetooth_states, selectedStringResId),
						true);
			}
		}
	}
}
