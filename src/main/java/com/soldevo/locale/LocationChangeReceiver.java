/*
 * Reacts to a broadcast for a LocationProviderFragment by offering one LocationSettingsDialog. It
 * does this only when LocationProviderFragment.isLocationEnabled reports false, the enabled
 * providers differ from the fragment's providers list, and some activity can handle the location
 * source settings intent. The fragment keeps its current receiver in providersReceiver, so a
 * receiver it has since replaced drops its broadcasts.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/*
 * Offers the location settings dialog when the enabled location providers differ from the remembered ones.
 */
final class LocationChangeReceiver extends BroadcastReceiver
{
	private LocationProviderFragment owner;
	
	LocationChangeReceiver(LocationProviderFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		LocaleHelper.clearCorruptExtras(intent);

		/*
		 * Check to ensure that I'm not getting an out of date broadcast.
		 */
		if(this != owner.providersReceiver)
		{
			return;
		}

		// The enabled providers are copied into a new list, which is then compared with the
		// fragment's remembered list.
		final List<String> changedProviders = new ArrayList<String>(((LocationManager)owner.getActivity().getSystemService(Context.LOCATION_SERVICE)).getProviders(true));

		if(LocationProviderFragment.isLocationEnabled(context))
		{
			return;
		}

		// The two containsAll calls together test equality as sets, ignoring order and duplicates;
		// for example [gps, network] against [network, gps] counts as unchanged.
		if(owner.providers.containsAll(changedProviders) && changedProviders.containsAll(owner.providers))
		{
			return;
		}

		final List<ResolveInfo> activities = IntentQueryLoader.queryActivities(owner.getActivity().getApplicationContext(), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), null);

		if(activities.isEmpty())
		{
			return;
		}
		
		// The tag lookup stops a second dialog from stacking on one already shown, and
		// didShowDialog is set only when a new dialog is created.
		if(owner.getFragmentManager().findFragmentByTag(LocationSettingsDialog.class.getName()) == null)
		{
	        owner.didShowDialog = true;
	
	        final DialogFragment newFragment = new LocationSettingsDialog();
	        newFragment.show(owner.getFragmentManager(), LocationSettingsDialog.class.getName());
		}
	}
}
