/*
 * Opens the editor for an existing component, first checking its plug-in when no PlugInErrorDialog
 * is showing. If such a dialog already exists, the checks are skipped and the editor is launched
 * directly. For a package other than the app's own, it looks up the plug-in's package. On
 * Gingerbread or later, an install on external storage shows the EXTERNAL_STORAGE error and stops.
 * A plug-in the configuration marks as malicious shows the MALICIOUS error and stops. Built-in
 * components, uninstalled packages and plug-ins passing both checks go on to launchPluginEditor.
 */
package com.soldevo.locale;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

/* package */ final class PlugInProceedClickListener implements View.OnClickListener
{
    private EditSituationFragment fragment;
    private ContentValues values;
    private PluginComponent plugIn;
    private String pluginName;

    /* package */PlugInProceedClickListener(final EditSituationFragment fragment, final ContentValues values, final PluginComponent plugIn, final String pluginName)
    {
        this.fragment = fragment;
        this.values = values;
        this.plugIn = plugIn;
        this.pluginName = pluginName;
    }

    @Override
    public final void onClick(final View v)
    {
        if (null == fragment.getFragmentManager().findFragmentByTag(PlugInErrorDialog.class.getName()))
        {
            // The built-in test uses the package stored in values, while the lookup below uses
            // plugIn.packageName; both error dialogs name the stored package.
            final String packageName = values.getAsString("package");

            if (!fragment.getActivity().getPackageName().equals(packageName))
            {
                /*
                 * Check if external storage and malicious
                 */
                {
                    try
                    {
                        // A NameNotFoundException skips both checks and the editor is still
                        // launched.
                        final PackageInfo pm = fragment.getActivity().getPackageManager().getPackageInfo(plugIn.packageName, 0);

                        // External storage is checked from Gingerbread on; the blacklist on
                        // every platform.
                        if (PluginUtils.isGingerbreadOrLater())
                        {
                            if ((pm.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                            {
                                final PlugInErrorDialog dialog = PlugInErrorDialog.newInstance(
                                        PlugInError.EXTERNAL_STORAGE,
                                        packageName);

                                dialog.show(fragment.getFragmentManager(),
                                        PlugInErrorDialog.class.getName());

                                return;
                            }
                            else
                            {
                                /*
                                 * Plug-in is okay, fall through and launch
                                 */
                            }
                        }

                        {
                            final PluginRegistry2 cacheManager = LocaleApplication.getCache(
                                    fragment.getActivity().getApplicationContext()).getConfiguration().pluginConfig;

                            // The query combines fragment.type, pluginName and the installed
                            // versionCode, as in MissingPlugInClickListener.
                            if (cacheManager.isMalicious(
                                    fragment.type,
                                    pluginName, pm.versionCode))
                            {
                                final PlugInErrorDialog dialog = PlugInErrorDialog.newInstance(
                                        PlugInError.MALICIOUS,
                                        packageName);

                                // The tag is the class name, which the check at the top of onClick
                                // looks for.
                                dialog.show(fragment.getFragmentManager(),
                                        PlugInErrorDialog.class.getName());

                                return;
                            }
                            else
                            {
                                /*
                                 * Plug-in is okay, fall through and launch
                                 */
                            }
                        }

                    }
                    catch (final PackageManager.NameNotFoundException e)
                    {
                        // Ignore; fall through and launch
                    }
                }

            }
            else
            {
                /*
                 * Built-in, fall through and launch
                 */
            }
        }

        // Reached on every path that does not return early; the stored values are passed so the
        // editor starts from this component, whereas the duplicate-dialog listeners pass null
        // values and true as the last flag.
        fragment.launchPluginEditor(values, plugIn, false, false);
    }
}
