/*
 * Keeps the plugin registry's two component maps current, running as the handler callback on the
 * registry's own thread. The first load fills both maps and releases the thread waiting on the
 * latch. When a changed action is set, it then registers one receiver for package and
 * external-storage changes, and each such broadcast posts a reload to the same handler. Shutdown
 * unregisters that receiver before quitting the thread.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Runs on the {@link PluginRegistry}'s background thread. Message 0 loads the registry (obj is the
 * latch to count down), message 1 reloads it after a package change, message 5 shuts the thread
 * down. In non-blocking mode it watches package changes and broadcasts the registry changed action
 * after each load.
 */
final class RegistryLoader implements Handler.Callback
{
    private final PluginRegistry registry;
    private final Context context;
    private final AppContainer appContainer;
    private final String registryChangedAction;
    /**
     * Non-null only between a load message with a changed action set and the shutdown message.
     */
    private BroadcastReceiver packageReceiver = null;

    RegistryLoader(final PluginRegistry registry, final Context context, final AppContainer appContainer, final String registryChangedAction)
    {
        this.registry = registry;
        this.context = context;
        this.appContainer = appContainer;
        this.registryChangedAction = registryChangedAction;
    }

    @Override
    public boolean handleMessage(final Message msg)
    {
        switch (msg.what)
        {
            case 0:
                load();
                ((CountDownLatch) msg.obj).countDown();
                // The latch is released as soon as both maps are filled, before the receiver is
                // registered.
                if (null != registryChangedAction)
                {
                    packageReceiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(final Context c, final Intent intent)
                        {
                            // The receiver runs on registry.handler, so this reload message queues
                            // behind any work already pending there instead of loading inside
                            // onReceive.
                            registry.handler.sendEmptyMessage(1);
                        }
                    };
                    final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    // Package broadcasts carry a package: data URI, and a filter without a data
                    // scheme would match none of them.
                    packageFilter.addDataScheme("package"); //$NON-NLS-1$
                    context.registerReceiver(packageReceiver, packageFilter, null, registry.handler);
                    // The external-applications broadcasts carry no data URI, so they need a
                    // second filter without the scheme for the same receiver.
                    final IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                    mediaFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                    context.registerReceiver(packageReceiver, mediaFilter, null, registry.handler);
                }
                return true;
            case 1:
                load();
                return true;
            case 5:
                if (null != packageReceiver)
                {
                    context.unregisterReceiver(packageReceiver);
                    packageReceiver = null;
                }
                // The receiver is unregistered first, so no package broadcast reaches this handler
                // after its thread quits.
                registry.thread.quit();
                return true;
            default:
                // Returning false lets the Handler fall back to its own handleMessage for any
                // other message.
                return false;
        }
    }

    private void load()
    {
        // Each map is swapped whole for a new unmodifiable one: type 0 fills conditionMap and type
        // 1 fills settingMap, so a reader keeps a complete earlier map rather than one half
        // rebuilt.
        registry.conditionMap = Collections.unmodifiableMap(PluginRegistry.queryPlugins(context, appContainer, 0, null));
        registry.settingMap = Collections.unmodifiableMap(PluginRegistry.queryPlugins(context, appContainer, 1, null));

        if (null != registryChangedAction)
        {
            // Only receivers holding this permission get the changed broadcast.
            context.sendBroadcast(new Intent(registryChangedAction), "com.soldevo.locale.permission.INTERNAL"); //$NON-NLS-1$
        }
    }
}
