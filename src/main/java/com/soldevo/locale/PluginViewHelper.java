/*
 * Keeps each plug-in's label and icon in two maps keyed by the component's flattened name, filling
 * an entry on first request. The constructor registers a receiver that empties both maps, so a
 * lookup after a registry change asks the component again.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the labels and icons of plug-ins shown by the situation editor. The cache is dropped when
 * the plug-in registry changes; the owner unregisters {@link #receiver} when it is destroyed.
 */
public final class PluginViewHelper
{
    public final Context context;

    public final BroadcastReceiver receiver;

    final Map<String, String> labels = new HashMap<String, String>();

    final Map<String, Drawable> icons = new HashMap<String, Drawable>();

    public PluginViewHelper(final Context context)
    {
        this.context = context;
        this.receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context c, final Intent intent)
            {
                labels.clear();
                icons.clear();
            }
        };
        // With a null handler, onReceive runs on the main thread. Only senders holding the
        // internal permission can reach it.
        context.registerReceiver(receiver, new IntentFilter(LocaleApplication.getManager(context).getRegistryChangedAction()), "com.soldevo.locale.permission.INTERNAL", null); //$NON-NLS-1$
    }

    public String getLabel(final PluginComponent component)
    {
        String label = labels.get(component.flattenedName);
        // A null label is stored but reads back as a miss, so a component without one is asked on
        // every call.
        if (null == label)
        {
            label = component.getLabel(context);
            labels.put(component.flattenedName, label);
        }
        return label;
    }

    public Drawable getIcon(final PluginComponent component)
    {
        // The same holds for icons: a null icon is fetched again each time.
        Drawable icon = icons.get(component.flattenedName);
        if (null == icon)
        {
            icon = component.getIcon(context);
            icons.put(component.flattenedName, icon);
        }
        return icon;
    }
}
