package com.soldevo.locale;

import android.content.pm.ResolveInfo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Ordering ignores case, so "com.A" and "com.a" compare equal. The class has no state, so one
 * shared instance serves all sorts.
 */
final class PackageNameComparator implements Serializable, Comparator
{
	/**
	 * Compares {@link ResolveInfo} objects based on package name.
	 * 
	 * @param lhs {@link ResolveInfo} object.
	 * @param rhs {@link ResolveInfo} object.
	 * @return negative number, 0, or positive, based on the String.compareToIgnoreCase contract.
	 */
	@Override
	public final int compare(final Object lhs, final Object rhs)
	{
		final ResolveInfo resolveInfo1 = ((ResolveInfo)lhs);
		final ResolveInfo resolveInfo2 = ((ResolveInfo)rhs);
		
		// A null package name on either side throws NullPointerException.
		return resolveInfo1.activityInfo.packageName.compareToIgnoreCase(resolveInfo2.activityInfo.packageName);
	}
}
