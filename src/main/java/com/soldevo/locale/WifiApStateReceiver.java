/*
 * Watches Wi-Fi access point state broadcasts for a TetheringFragment. It shows one
 * TetheringDialog when the state becomes enabled and removes that dialog when the state becomes
 * disabled. It acts only while it is still the fragment's wifiStateReceiver, which the fragment
 * replaces in onStart and nulls in onStop.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.List;

final class WifiApStateReceiver extends BroadcastReceiver
{
	private TetheringFragment owner;
	
	WifiApStateReceiver(TetheringFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		/*
		 * Don't show any dialogs if this is a sticky broadcast.
		 */
		if(isInitialStickyBroadcast()) // short circuit
		{
			return;
		}

		// A true result from clearCorruptExtras ends handling before any extra is read.
		if(LocaleHelper.clearCorruptExtras(intent)) // short circuit
		{
			return;
		}
		
		/*
		 * Check to ensure that I'm not getting an out of date broadcast.
		 */
		if(this == owner.wifiStateReceiver)
		{

			// A missing wifi_state extra counts as disabled, so it can remove a dialog but never
			// show one.
			final int newStatus = intent.getIntExtra("wifi_state", DeviceUtils.WIFI_AP_STATE_DISABLED); //$NON-NLS-1$

			if(DeviceUtils.WIFI_AP_STATE_ENABLED == newStatus)
			{
				// The dialog is offered only if some activity can handle the wireless settings
				// intent.
				final List<ResolveInfo> activities = IntentQueryLoader.queryActivities(owner.getActivity().getApplicationContext(), new Intent(Settings.ACTION_WIRELESS_SETTINGS), null);

				if(!activities.isEmpty())
				{
					// The tag lookup keeps a second dialog from stacking on one already shown.
					if(owner.getFragmentManager().findFragmentByTag(TetheringDialog.class.getName()) == null)
					{
						owner.didShowDialog = true;
						
						final DialogFragment newFragment = new TetheringDialog();
				        newFragment.show(owner.getFragmentManager(), TetheringDialog.class.getName());
					}
				}

			}
			else if(DeviceUtils.WIFI_AP_STATE_DISABLED == newStatus)
			{
				// didShowDialog is reset only when a dialog was found, so a later enable or
				// onResume can show it again.
				if(owner.getFragmentManager().findFragmentByTag(TetheringDialog.class.getName()) != null)
				{
					owner.didShowDialog = false;
					
					final Fragment dialog = owner.getFragmentManager().findFragmentByTag(TetheringDialog.class.getName());
					// Removing the dialog through a transaction dismisses it without waiting for a
					// button press.
					owner.getFragmentManager().beginTransaction().remove(dialog).commit();
				}
			}
		}

	}
}
