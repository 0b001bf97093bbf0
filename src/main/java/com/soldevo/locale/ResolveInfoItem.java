/*
 * Pairs a ResolveInfo with the PackageManager needed to load its label, so toString yields a
 * display name.
 */
package com.soldevo.locale;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class ResolveInfoItem
{
	public final PackageManager packageManager;
	
	public final ResolveInfo resolveInfo;
	     
	public ResolveInfoItem( final PackageManager packageManager, final ResolveInfo i)
	{
		
		// Both arguments are checked up front, so toString can use them without checks.
		if (packageManager == null)
		{
			throw new IllegalArgumentException("packageManager cannot be null");
		}		
		
		if (i == null)
		{
			throw new IllegalArgumentException("info param was null");
		}
		
		this.packageManager = packageManager;
		
		resolveInfo = i;
	
	}

	@Override
	public final String toString ()
	{
		
		// Tries the activity label resource, then the application label resource, then the
		// non-localized label, then the package name; a label resource of 0 means none is set.
		if (resolveInfo.activityInfo.labelRes != 0)
		{
			return resolveInfo.loadLabel(packageManager).toString();
		}
		
		else if (resolveInfo.activityInfo.applicationInfo.labelRes != 0)
		{
			return resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
		}
		
		else if (resolveInfo.activityInfo.nonLocalizedLabel != null)
		{
			return resolveInfo.activityInfo.nonLocalizedLabel.toString();
		}
		
		else
		{
			/*
			 * Fall back to the package name
			 */
			return resolveInfo.activityInfo.packageName;
		}
	}

}
