/*
 * When run, calls onContentChanged on the listener's owner, posted onto the main thread.
 */
package com.soldevo.locale;

final class PreferenceChangeRunnable implements Runnable
{
	private PreferenceChangeListener2 listener;

	PreferenceChangeRunnable(final PreferenceChangeListener2 listener)
	{
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		listener.owner.onContentChanged();
	}
}
