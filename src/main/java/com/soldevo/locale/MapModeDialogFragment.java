/*
 * Shows a single-choice dialog for the map display mode, stored as a boolean preference. The
 * checked row is the index of the map label when the preference is true and of the satellite label
 * when it is false. A click maps the row back to its string resource, writes the preference and
 * closes the dialog.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a dialog prompting the user to pick which Google Maps overlay they wish
 * to use.
 */
public final class MapModeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // getTypedArrayIndex finds the position of the chosen string resource inside
        // R.array.location_view_modes, so the checked row follows the array order.
        final int selectedIndex = LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(),
                R.array.location_view_modes, LocaleHelper.getPreferenceBoolean(getActivity().getApplicationContext(),
                        "com.soldevo.locale.preferences.main", "9I82P41ZBtD6ZwUrQDza07pUiWUO5v") ? R.string.location_mapview
                        : R.string.location_satelliteview);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_dialog_map_mode_title);
        // The cancel button has no listener; it closes the dialog without changing the preference.
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(getResources().getTextArray(R.array.location_view_modes),
                selectedIndex, this);
        return builder.create();
    }

    @Override
    public void onClick(final DialogInterface arg0, final int which)
    {
        // The clicked index is turned back into a string resource id, so the mapping holds
        // whatever order the array lists the modes in.
        switch (LocaleHelper.getTypedResourceId(getActivity().getApplicationContext(),
                R.array.location_view_modes, which)) {
            case R.string.location_satelliteview: {
                LocaleHelper.putBooleanPreference(getActivity().getApplicationContext(), "com.soldevo.locale.preferences.main", "9I82P41ZBtD6ZwUrQDza07pUiWUO5v", false);
                break;
            }
            case R.string.location_mapview: {
            	LocaleHelper.putBooleanPreference(getActivity().getApplicationContext(), "com.soldevo.locale.preferences.main", "9I82P41ZBtD6ZwUrQDza07pUiWUO5v", true);
                break;
            }
            default: {
                // The array is expected to hold only these two modes.
                throw new AssertionError();
            }
        }

        // The dialog is dismissed only after the preference is written.
        arg0.dismiss();
    }
}
