package com.soldevo.locale;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Remembers the last seen configuration and density across calls to detect display changes.
 */
final class DisplayConfigTracker
{
	/**
	 * The last seen DisplayMetrics#densityDpi.
	 */
	private int densityDpi;

	/**
	 * Starts empty and densityDpi starts at 0, so the first call compares against these blank
	 * values.
	 */
	private final Configuration configuration = new Configuration();

	/**
	 * Verify whether display settings have changed and need to be updated
	 * 
	 * @param res
	 *            The current resources
	 * @return True iff the density DPI, locale, screen layout or UI mode changed
	 */
	final boolean hasConfigChanged(final Resources res)
	{
		boolean changed = false;

		if (res == null)
		{
			throw new IllegalArgumentException("res cannot be null"); //$NON-NLS-1$
		}

		/*
		 * Bitmask of the changed configuration fields
		 */
		final int config = configuration.updateFrom(res.getConfiguration());

		changed = changed || (densityDpi != res.getDisplayMetrics().densityDpi);

		/*
		 * CONFIG_UI_MODE, CONFIG_SCREEN_LAYOUT, CONFIG_LOCALE
		 */
		changed = changed || (config & 0x0304) != 0;

		// Density is stored only when a change is reported. updateFrom has already copied the
		// configuration.
		if (changed)
		{
			densityDpi = res.getDisplayMetrics().densityDpi;
		}

		return changed;
	}
}
