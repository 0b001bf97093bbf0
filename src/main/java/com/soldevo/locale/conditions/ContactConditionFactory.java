/*
 * Singleton condition factory for ContactCondition states, driven by phone-state broadcasts.
 * isSupported returns true in a debug build with hardware checks skipped. Where FeatureChecks
 * allows the system-feature query, a device without telephony reports false; otherwise the
 * decision is left to the base class. refreshState keeps the latest call state and, only while
 * ringing, the incoming number; every other intent, null included, clears both fields.
 */
package com.soldevo.locale.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.soldevo.locale.ConditionState;
import com.soldevo.locale.util.FeatureChecks;

import java.util.List;

public final class ContactConditionFactory extends ConditionFactory {

	static final String TAG = ContactConditionFactory.class.getSimpleName();

	
	private static volatile ContactConditionFactory instance = null;


	private ContactConditionFactory(java.lang.String _pluginPackageName, java.lang.String _pluginActivityClassName) 
	{
		super(_pluginPackageName, _pluginActivityClassName, null);
	}
	
	/**
	 * Double-checked locking on the volatile field creates one instance, and only the first
	 * caller's arguments are used.
	 */
	public static ContactConditionFactory getInstance(java.lang.String _pluginPackageName, java.lang.String _pluginActivityClassName)
	{
			if (null == instance)
			{
				synchronized (ContactConditionFactory.class)
				{
					if (null == instance)
					{
						instance = new ContactConditionFactory(_pluginPackageName, _pluginActivityClassName);
					}
				}
			}
			return instance;
		
	}
	
	
	
	@Override
	public final boolean isSupported(Context context)
	{
		if (FeatureChecks.isDebug() && FeatureChecks.isHardwareCheckSkipped()) 
		{
			return true;
		} 
		else 
		{
			if (FeatureChecks.isSystemFeatureQuerySupported())
			{
				try 
				{
					// hasSystemFeature is looked up by reflection
					if (!(Boolean) PackageManager.class.getMethod("hasSystemFeature", String.class).invoke(context.getPackageManager(), PackageManager.FEATURE_TELEPHONY))
					{
						final String tag = TAG;
						(new Object[1])[0] = PackageManager.FEATURE_TELEPHONY;
						return false;
					}
				} 
				catch (final Exception e) 
				{
					// Any reflection failure is rethrown unchecked, so isSupported throws instead
					// of falling back to the base check.
					throw new RuntimeException(e);
				}
				
			}
			return super.isSupported(context);
		}
		
	}
	
	
	@Override
	public final ConditionState createState(final Bundle conditionBundle)
	{
		return new ContactCondition(this, conditionBundle);
	}
	
	String phoneState = null;
	
	/**
	 * This is non-null only while phoneState equals EXTRA_STATE_RINGING.
	 */
	String incomingNumber = null;
	
	@Override
	public final void startMonitoring(Context context, List states) {
		// nothing to set up
	}
	
	
	@Override
	public final void stopMonitoring(final Context context)
	{
		this.incomingNumber = null;
		this.phoneState = null;
	}
	

	@Override
	public final void refreshState(final Context context, final Intent intent)
	{
	
		if ((null != intent) && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
		{
			// "state" and "incoming_number" are the literal keys that TelephonyManager names
			// EXTRA_STATE and EXTRA_INCOMING_NUMBER.
			this.phoneState = intent.getStringExtra("state");
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(this.phoneState))
			{
				this.incomingNumber = intent.getStringExtra("incoming_number");	 
			}
			else
			{
				this.incomingNumber = null;
			}
		}
		else
		{
			this.incomingNumber = null;
			this.phoneState = null;
		}
	}
	
}
