/*
 * Orders scan results strongest signal first, then by SSID, then by BSSID, using the default
 * locale's collator for the string comparisons.
 */
package com.soldevo.locale;

import android.net.wifi.ScanResult;

import java.text.Collator;
import java.util.Comparator;

final class ScanResultComparator implements Comparator
{
	private final Collator collator = Collator.getInstance();
	
	public final int compare(final Object object1, final Object object2)
	{
		final ScanResult first = (ScanResult) object1;
		final ScanResult second = (ScanResult) object2;

		final int signalLevelComparison = signalLevelComparison(first.level, second.level);
		if (signalLevelComparison == 0)
		{
			// When either SSID is null the SSID step is skipped, and BSSID alone breaks the tie.
			if (first.SSID != null
					&& second.SSID != null)
			{
				final int compareSSID = this.collator.compare(first.SSID, second.SSID);
				if (compareSSID == 0)
				{
					return this.collator.compare(first.BSSID, second.BSSID);
				}
				else
				{
					return compareSSID;
				}
			}
			else
			{
				return this.collator.compare(first.BSSID, second.BSSID);
			}
		}
		else
		{
			return signalLevelComparison;
		}
	}
	
	/*
	 * Stronger signals sort first.
	 */
	private final int signalLevelComparison(final int x, final int y)
	{
		// Example: levels -50 and -70 give -1, so the -50 result sorts first.
		if (x == y)
		{
			return 0;
		}
		else if (x > y)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
}
