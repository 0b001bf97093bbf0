package com.soldevo.locale;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.List;

/*
 * Offers the tethering settings dialog while Wi-Fi tethering is enabled.
 */
public final class TetheringFragment extends Fragment
{
	private static final String STATE_DID_SHOW_DIALOG = TetheringFragment.class.getName() + ".extra.BOOLEAN_DID_SHOW_DIALOG"; //$NON-NLS-1$
	
	private static final String STATE_DID_SETTINGS_CHANGE = TetheringFragment.class.getName() + ".extra.BOOLEAN_DID_SETTINGS_CHANGE"; //$NON-NLS-1$

	/**
	 * This is package-visible because WifiApStateReceiver sets and clears it. While it is true,
	 * s() does not offer the dialog again.
	 */
	boolean didShowDialog = false;

	private boolean didSettingsChange = false;

    /**
     * WifiApStateReceiver compares this field with itself. onStart() replaces it and onStop() nulls it, so
     * broadcasts reaching an older receiver are ignored.
     */
    BroadcastReceiver wifiStateReceiver = null;

	/**
	 * Opens the wireless settings from the given fragment, or shows a toast when they are not available.
	 */
	static void openWirelessSettings(final TetheringFragment fragment)
	{
		try
		{
			// Request code 0 must match the check in onActivityResult.
			fragment.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
		}
		catch(final ActivityNotFoundException e)
		{
			Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.soldevo_locale_application_not_available, Toast.LENGTH_LONG).show();
		}
	}

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	// 0 is the request code of the wireless settings
    	if(requestCode == 0)
    	{
    		// If Wi-Fi tethering is off on return from the wireless settings, the dialog may be
    		// offered again. If it is still on, the flag stays set.
    		if(!DeviceUtils.isWifiApEnabled((WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE)))
    		{
        		didShowDialog = false;
    		}
    	}
    }
    
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh start clears both flags. Otherwise they come from onSaveInstanceState.
		if(savedInstanceState == null)
		{
			didShowDialog = false;
			
			didSettingsChange = false;
		}
		else
		{
			didShowDialog = savedInstanceState.getBoolean(STATE_DID_SHOW_DIALOG);

			didSettingsChange = savedInstanceState.getBoolean(STATE_DID_SETTINGS_CHANGE);
		}
	}

	/*
	 * Registers for Wi-Fi AP state changes.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		wifiStateReceiver = new WifiApStateReceiver(this);
		
		// A new receiver is made on each call, so the one from an earlier call counts as stale.
		getActivity().registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")); //$NON-NLS-1$
	}

	/*
	 * Unregisters from Wi-Fi AP state changes.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// This pairs with the registration in onStart(). The field is then nulled, so a late broadcast
		// fails the owner check.
		getActivity().unregisterReceiver(wifiStateReceiver);

		wifiStateReceiver = null;
	}
	
	@Override
	public void onSaveInstanceState (final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_DID_SHOW_DIALOG, didShowDialog);
		
		outState.putBoolean(STATE_DID_SETTINGS_CHANGE, didSettingsChange);
	}
	
	/*
	 * Shows the tethering dialog if tethering is already enabled.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!didShowDialog)
		{
			// The dialog is offered only when tethering is on, something handles the wireless
			// settings intent, and no dialog with this tag is present.
			if(DeviceUtils.isWifiApEnabled((WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE)))
			{
				final List<ResolveInfo> activities = IntentQueryLoader.queryActivities(getActivity().getApplicationContext(), new Intent(Settings.ACTION_WIRELESS_SETTINGS), null);

				if(!activities.isEmpty())
				{
					if(getFragmentManager().findFragmentByTag(TetheringDialog.class.getName()) == null)
					{
						didShowDialog = true;

						final DialogFragment newFragment = new TetheringDialog();
				        newFragment.show(getFragmentManager(), TetheringDialog.class.getName());
					}
				}
			}
		}
	}
}
