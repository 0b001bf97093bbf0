/*
 * Forwards content changes to its LastLocationLoader as onContentChanged, only on the main thread
 * and only while it is still the loader's current settingsObserver.
 */
package com.soldevo.locale;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

final class LocationSettingsObserver extends ContentObserver
{
	private LastLocationLoader	owner;

	public LocationSettingsObserver(final LastLocationLoader owner, Handler handler)
	{
		super(handler);

		this.owner = owner;
	}

	@Override
	public final void onChange(final boolean selfChange)
	{
		super.onChange(selfChange);
		
		// Checked after the base call, so an onChange off the main thread throws.
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		/*
		 * Ignore changes for observers that are no longer the owner's current one.
		 */
		if (this == owner.settingsObserver)
		{
			owner.onContentChanged();
		}
	}

}
