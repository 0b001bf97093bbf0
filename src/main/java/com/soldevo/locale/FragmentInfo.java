package com.soldevo.locale;

/**
 * Package-private class that is used within TabPagerController to associate
 * Fragment classes with tabs
 */
final class FragmentInfo {
	/**
	 * getItem instantiates this class, so it must be a Fragment subclass.
	 */
	final Class fragmentClass;

	FragmentInfo(final Class fragmentClass) {
		this.fragmentClass = fragmentClass;
	}
}
