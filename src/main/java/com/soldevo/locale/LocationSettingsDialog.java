/*
 * Builds an alert dialog that marks the network and GPS location providers with an ok or not-ok
 * icon, by whether each is enabled. It hides the row of any provider the device has no system
 * feature for. The configure button hands off to
 * LocationProviderFragment.startLocationSourceSettings with the fragment found under that class's
 * name tag, and cancel only closes the dialog.
 */
package com.soldevo.locale;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * Informs user of location providers that are of interest.
 */
public final class LocationSettingsDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// The layout is inflated with no parent, because the builder attaches it as the dialog's
		// view.
		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_settings, null);

		final Builder builder = new Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(R.string.location_dialog_settings_title);
		
		final PackageManager packageManager = getActivity().getPackageManager();
		
		// Hiding either row also hides the shared divider, so a lone row is shown without a
		// separator.
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
		{
			layout.findViewById(R.id.location_settings_network_layout).setVisibility(View.GONE);
			layout.findViewById(R.id.location_settings_divider).setVisibility(View.GONE);
		}
		
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
		{
			layout.findViewById(R.id.location_settings_gps_layout).setVisibility(View.GONE);
			layout.findViewById(R.id.location_settings_divider).setVisibility(View.GONE);
		}

		// A NullPointerException anywhere in this block skips the rest of the icons instead of
		// failing the dialog; an icon set before the throw keeps its image.
		try
		{
			if(!((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				((ImageView)layout.findViewById(R.id.location_settings_network_drawable)).setImageResource(R.drawable.icon_notok);
			else
				((ImageView)layout.findViewById(R.id.location_settings_network_drawable)).setImageResource(R.drawable.icon_ok);

			if(!((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
				((ImageView)layout.findViewById(R.id.location_settings_gps_drawable)).setImageResource(R.drawable.icon_notok);
			else
				((ImageView)layout.findViewById(R.id.location_settings_gps_drawable)).setImageResource(R.drawable.icon_ok);
		}
		catch(final NullPointerException e)
		{
			// The provider status icons are left unset
		}
		
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.location_dialog_settings_button_configure, this);
		return builder.create();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// The fragment leaves dialog mode before the settings screen is started.
		setShowsDialog(false);
		
		// The fragment is looked up by its class name, so it must have been added under that tag;
		// the lookup result is passed on as is.
		LocationProviderFragment.startLocationSourceSettings((LocationProviderFragment)getFragmentManager().findFragmentByTag(LocationProviderFragment.class.getName()));
	}
}
