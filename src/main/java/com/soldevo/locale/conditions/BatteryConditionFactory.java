/*
 * Singleton condition factory that tracks battery level and whether the device is plugged in, on
 * behalf of the BatteryCondition states it creates. startMonitoring records the states and, when
 * any condition has type 0 or 1, registers a power receiver and seeds the plugged flag from the
 * sticky battery broadcast. It also registers a level receiver when PluginUtils says battery
 * monitoring is supported. refreshState rereads the sticky broadcast into batteryLevel and
 * plugged, then lets a power connect or disconnect action override plugged.
 */
package com.soldevo.locale.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

import com.soldevo.locale.ConditionState;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BatteryConditionFactory extends ConditionFactory {

	static final String TAG = BatteryConditionFactory.class.getSimpleName();


	private static BatteryConditionFactory instance = null;

	private BroadcastReceiver powerReceiver;
	private BroadcastReceiver batteryReceiver;

	/**
	 * Keys are the monitored conditions, each mapped to Boolean.FALSE when monitoring starts; the
	 * map is null while not monitoring.
	 */
	HashMap conditions;
	/**
	 * Set in startMonitoring and cleared in stopMonitoring; refreshState reads it, so refreshState
	 * depends on monitoring having started.
	 */
	IntentFilter filter = null;
	/**
	 * Computed in refreshState as a percentage of the reported scale.
	 */
	int batteryLevel = 0;
	boolean plugged = false;

	private BatteryConditionFactory(final String pluginPackageName,
			final String pluginActivityClassName) {
		super(pluginPackageName, pluginActivityClassName, null);
	}

	/**
	 * Only the first call's arguments are used; every later call returns that same instance,
	 * whatever it passes.
	 */
	public static synchronized BatteryConditionFactory getInstance(
			final String pluginPackageName,
			final String pluginActivityClassName) {

		if (null == instance) {
			instance = new BatteryConditionFactory(pluginPackageName,
					pluginActivityClassName);

		}
		return instance;
	}

	@Override
	public final ConditionState createState(final Bundle conditionBundle) {
		return new BatteryCondition(this, conditionBundle);
	}

	@Override
	public final void startMonitoring(final Context context, final List states) {
		final Context appContext = LocaleHelper.getAppContext(context);
		this.filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		this.conditions = new HashMap(states.size());

		// set when any condition has type 0 or 1, which needs the power receiver
		boolean powerMonitoring = false;
		for (final Iterator i = states.iterator(); i.hasNext();) {
			final BatteryCondition condition = (BatteryCondition) i.next();
			this.conditions.put(condition, Boolean.FALSE);
			// The flag only ever turns on, so a later condition of another type keeps it true.
			powerMonitoring = (condition.conditionType == 1 || 
						condition.conditionType == 0) ? true
						: powerMonitoring;

		}
		if (powerMonitoring) {
			this.powerReceiver = new PowerConnectionReceiver(this);
			boolean _debug;
			// Registered on the application context with a Handler for the calling thread, so
			// onReceive runs on that thread's looper.
			appContext.registerReceiver(this.powerReceiver, this.filter, null,
					new Handler());
			// Registering a null receiver for a sticky action returns the last battery broadcast
			// without registering anything; null means none has been sent.
			final Intent batteryStatus = context.registerReceiver(null,
					this.filter);
			if (null == batteryStatus) {
				final String tag = BatteryConditionFactory.TAG;
				_debug = false;
			} else {
				// EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise.
				_debug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			}
			this.plugged = _debug;		
		}
		if (PluginUtils.isBatteryMonitoringSupported()) {
			this.batteryReceiver = new BatteryLevelReceiver(this, context);
			appContext.registerReceiver(this.batteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}

	}

	@Override
	public final void stopMonitoring(final Context context) {
		final Context appContext = LocaleHelper.getAppContext(context);
		{
			if (null != this.powerReceiver) {
				// Both receivers were registered on the application context, so they are
				// unregistered there too.
				appContext.unregisterReceiver(this.powerReceiver);
			}
			if (null != this.batteryReceiver) {
				appContext.unregisterReceiver(this.batteryReceiver);
			}
		}
		this.powerReceiver = null;
		this.filter = null;
		this.conditions = null;

	}

	@Override
	public final void refreshState(final Context context, final Intent intent) {
		final Intent intent1 = context.registerReceiver(null, this.filter);
		if (null == intent1) {
			final String tag = BatteryConditionFactory.TAG;
			this.batteryLevel = 0;
			this.plugged = false;
		} else {
			// Scale defaults to 1, and a scale of 0 is replaced by 1 to avoid dividing by zero.
			// For example, level 45 with scale 50 gives 100*45/50 = 90, and integer division turns
			// level 1 with scale 3 into 33.
			int i = intent1.getIntExtra("scale", 1);
			if (i == 0) {
				final String tag = BatteryConditionFactory.TAG;
				i = 1;

			}
			this.batteryLevel = (100 * intent1.getIntExtra("level", 0) / i);
			this.plugged = (intent1.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
		}
		// The delivered intent's action is applied after the sticky read, so a connect or
		// disconnect broadcast overrides the plugged value from the sticky broadcast.
		if (null != intent) {
			final String s = intent.getAction();
			if ((null != s)) {
				if (s.equals(Intent.ACTION_POWER_CONNECTED)) {
					this.plugged = true;
				} else if (s.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					this.plugged = false;
				}
			}
		}
	}

}
