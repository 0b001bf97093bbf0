/*
 * Rebuilds the static Registry when the set of installed packages changes, then announces the
 * rebuild with an ACTION_REGISTRY_RELOADED broadcast. Package added, removed and changed events
 * reload only when the affected package is another app, whose name comes from the intent's data
 * URI. External applications becoming available or unavailable reload with no package check. Every
 * reload calls clear, then load, then broadcasts.
 */
package com.soldevo.locale.registry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver in charge of watching for any changes that may indicate
 * that the registry needs to be reloaded, and then reloads it.
 */
public final class RegistryReceiver extends BroadcastReceiver {
	private static final String TAG = RegistryReceiver.class.getSimpleName();
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// For package events the data URI has the form package:name, so the scheme-specific
			// part is the package name.
			final String packageName = intent.getData().getSchemeSpecificPart();
			
			if (!context.getPackageName().equals(packageName)) {
				Registry.clear();
				
				Registry.load();
				
				// A null receiver permission means any registered receiver gets this broadcast.
				context.sendBroadcast(new Intent("com.soldevo.locale.registry.ACTION_REGISTRY_RELOADED"), null);
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			final String packageName = intent.getData().getSchemeSpecificPart();
			
			if (!context.getPackageName().equals(packageName)) {
				Registry.clear();
				
				Registry.load();
				
				context.sendBroadcast(new Intent("com.soldevo.locale.registry.ACTION_REGISTRY_RELOADED"), null);
			}
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			final String packageName = intent.getData().getSchemeSpecificPart();
			
			if (!context.getPackageName().equals(packageName)) {
				Registry.clear();
				
				Registry.load();
				
				context.sendBroadcast(new Intent("com.soldevo.locale.registry.ACTION_REGISTRY_RELOADED"), null);
			}
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
			// These events are handled without reading getData, so no package is compared here.
			Registry.clear();
			
			Registry.load();
			
			context.sendBroadcast(new Intent("com.soldevo.locale.registry.ACTION_REGISTRY_RELOADED"), null);
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
			Registry.clear();
			
			Registry.load();
			
			context.sendBroadcast(new Intent("com.soldevo.locale.registry.ACTION_REGISTRY_RELOADED"), null);			
		}
	}
}
