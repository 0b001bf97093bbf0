/*
 * Lists the activity's WiFi scan results with SSID, BSSID and a signal-strength icon. Every call
 * reads the activity's current scan list, so the adapter shows whatever list the activity holds at
 * that moment. The inflater is built from the dialog builder's context on Honeycomb or later, and
 * from a themed wrapper of the activity otherwise.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldevo.locale.ui.activities.LocationTrainActivity;

public final class WifiScanResultAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private LocationTrainActivity activity;
	private AlertDialog.Builder builder;

	public WifiScanResultAdapter(final LocationTrainActivity activity, final AlertDialog.Builder builder) {
		super();
		this.activity = activity;
		this.builder = builder;
		// Use the dialog's themed context where available so the inflater
		// has access to the right resources
		inflater = LayoutInflater.from(PluginUtils.isHoneycombOrLater() ? builder.getContext()
				: new ContextThemeWrapper(activity, R.style.Theme_Locale_Light));
	}

	@Override
	public int getCount() {
		// The count comes from the activity's scan list at each call.
		return LocationTrainActivity.getScanResults(activity).size();
	}

	@Override
	public Object getItem(final int index) {
		return LocationTrainActivity.getScanResults(activity).get(index);
	}

	@Override
	public long getItemId(final int index) {
		// All rows report id 0; rows are told apart by position only.
		return 0;
	}

	@Override
    public View getView(final int index, final View convertView, final ViewGroup parent)
    {
        View view;

        // A recycled row view is reused; a new one is inflated only when none is given.
        if (null == convertView) {
            view = inflater.inflate(R.layout.list_item_training,
                    parent, false);
        } else {
            view = convertView;
        }

        final TextView ssidTextView = (TextView) view.findViewById(R.id.text1);
        final TextView macTextView = (TextView) view.findViewById(R.id.text2);

        final ImageView iconImageView = (ImageView) view.findViewById(R.id.icon1);

        ssidTextView.setText(((ScanResult) LocationTrainActivity.getScanResults(activity).get(index)).SSID);
        macTextView.setText(((ScanResult) LocationTrainActivity.getScanResults(activity).get(index)).BSSID);

        // calculateSignalLevel with 4 levels returns 0 to 3, which map to icons 1 to 4. For
        // example, an RSSI of -50 dBm gives 3 and the four-bar icon, while -100 dBm gives 0 and
        // the one-bar icon.
        switch (WifiManager.calculateSignalLevel(
                ((ScanResult) LocationTrainActivity.getScanResults(activity).get(index)).level, 4)) {
            case 0:
                iconImageView.setImageResource(R.drawable.ic_wifi_signal_1);
                break;
            case 1:
                iconImageView.setImageResource(R.drawable.ic_wifi_signal_2);
                break;
            case 2:
                iconImageView.setImageResource(R.drawable.ic_wifi_signal_3);
                break;
            case 3:
                iconImageView.setImageResource(R.drawable.ic_wifi_signal_4);
                break;
        }

        return view;
    }
}
