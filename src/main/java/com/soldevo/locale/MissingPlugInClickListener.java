/*
 * Reacts to a tap on a component whose plug-in cannot be found by working out why and showing a
 * PlugInErrorDialog. The component's ContentValues supply the package and the type. The app's own
 * package gives a missing built-in condition (type 0) or setting (any other type), and an
 * uninstalled package stays MISSING_PLUG_IN. An installed package is checked for external storage,
 * then against the plug-in configuration's malicious list, and otherwise counts as
 * INCOMPATIBLE_PLUG_IN. No second dialog opens while one tagged with the dialog's class name is
 * present.
 */
package com.soldevo.locale;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

/* package */ final class MissingPlugInClickListener implements View.OnClickListener
{
    private String pluginName;
    private ContentValues values;
    private EditSituationFragment fragment;

    /* package */MissingPlugInClickListener(final EditSituationFragment fragment, final String pluginName, final ContentValues values)
    {
        this.fragment = fragment;
        this.pluginName = pluginName;
        this.values = values;
    }

    @Override
    public final void onClick(final View v)
    {
        // The name is logged before the dialog check, so every tap is logged even when no dialog
        // opens.
        Logger.log("Plug-in %s not found", new Object[]{pluginName});

        if (null == fragment.getFragmentManager().findFragmentByTag(PlugInErrorDialog.class.getName()))
        {
            // The package comes from the stored component, not from pluginName; newInstance later
            // throws IllegalArgumentException if it is null or empty.
            final String packageName = values.getAsString("package");

            // This default is kept when the package lookup throws NameNotFoundException.
            PlugInError type = PlugInError.MISSING_PLUG_IN;

            if (fragment.getActivity().getPackageName().equals(packageName))
            {
                // Type 0 maps to the condition error and every other type to the setting error.
                if (values.getAsInteger("type").intValue() == 0)
                {
                    type = PlugInError.MISSING_BUILT_IN_CONDITION;
                }
                else
                {
                    type = PlugInError.MISSING_BUILT_IN_SETTING;
                }
            }
            else
            {
                try
                {
                    // Flags 0 request basic package info, which already carries the
                    // applicationInfo and versionCode read below.
                    final PackageInfo pm = fragment.getActivity().getPackageManager().getPackageInfo(packageName,
                            0);

                    // External storage is checked from Gingerbread on; otherwise the blacklist
                    // decides between MALICIOUS and INCOMPATIBLE_PLUG_IN.
                    if (PluginUtils.isGingerbreadOrLater()
                            && ApplicationInfo.FLAG_EXTERNAL_STORAGE == (pm.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE))
                    {
                        type = PlugInError.EXTERNAL_STORAGE;
                    }
                    else
                    {
                        final PluginRegistry2 cacheManager = LocaleApplication.getCache(
                                fragment.getActivity().getApplicationContext()).getConfiguration().pluginConfig;

                        // The query combines fragment.type, pluginName and the installed
                        // versionCode.
                        if (cacheManager.isMalicious(
                                fragment.type, pluginName,
                                pm.versionCode))
                        {
                            type = PlugInError.MALICIOUS;
                        }
                        else
                        {
                            type = PlugInError.INCOMPATIBLE_PLUG_IN;
                        }
                    }
                }
                catch (final PackageManager.NameNotFoundException e)
                {
                    // Ignore; already set type to MISSING_PLUG_IN
                }

            }

            // The tag is the class name, matching the findFragmentByTag check above, so repeated
            // taps do not stack dialogs.
            final PlugInErrorDialog dialog = PlugInErrorDialog.newInstance(type, packageName);

            dialog.show(fragment.getFragmentManager(), PlugInErrorDialog.class.getName());
        }
    }
}
