/*
 * Receives a scan session's outcome: sorted access points, or a failure.
 */
package com.soldevo.locale;

import java.util.List;

public interface ScanListener
{
	void onScanComplete(final List results);
	
	void onScanFailed();
}
