// Host part for the tests and the start: lets Android's own TabHost and TabSpec run under Robolectric.
package com.soldevo.locale;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in ShadowTabHost keeps its own tab list: it puts no indicators in the TabWidget and does not
 * select the first tab added (so no tab-change listener runs), unlike Android. These empty shadows take its place
 * (robolectric.properties), so the framework's code runs as on a device.
 */
@Implements(TabHost.class)
public final class FrameworkTabHost extends ShadowViewGroup {

	/** Android's TabSpec, so that its indicator and content reach the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static final class Spec {
	}
}
