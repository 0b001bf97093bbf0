package com.soldevo.locale;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Keeps a {@link TabHost} and a {@link ViewPager} in sync. When the page in the
 * {@link ViewPager} changes, the corresponding tab is selected. Similarly, when a
 * new tab is selected, the corresponding page in the {@link ViewPager} is
 * selected.
 * <p>
 * Tabs are added with {@link #addTab(TabHost.TabSpec, Class)}.
 */
public final class TabPagerController extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<FragmentInfo> tabs = new ArrayList<FragmentInfo>();

	/**
	 * Constructs a new TabPagerController and associates it with the given
	 * TabHost and ViewPager.
	 * 
	 * @param activity The Activity hosting the controller.
	 * @param tabHost The Tabhost for the pager
	 * @param viewPager The ViewPager for the tab.
	 */
	public TabPagerController(final Activity activity, final TabHost tabHost, final ViewPager viewPager) {
		// The activity must be a FragmentActivity, or this cast throws ClassCastException.
		super(((FragmentActivity) activity).getSupportFragmentManager());
		context = activity;
		this.tabHost = tabHost;
		this.viewPager = viewPager;

		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(final int position) {
		final FragmentInfo info = tabs.get(position);
		// Each call builds a new fragment with no arguments. Fragment.instantiate needs a public
		// no-argument constructor.
		return Fragment.instantiate(context, info.fragmentClass.getName(), null);
	}

	/**
	 * @return the Fragment of the page at {@code position}; the pager's existing one if it made it.
	 */
	public Fragment getFragment(final int position) {
		return (Fragment) instantiateItem(viewPager, position);
	}

	@Override
	public void onPageScrolled(final int position,
			final float positionOffset, final int positionOffsetPixels) {
		/* No implementation */
	}
	
	@Override
	public void onPageSelected(final int position) {
		final TabWidget widget = tabHost.getTabWidget();
		final int oldFocusability = widget.getDescendantFocusability();

		// Blocking descendant focus stops setCurrentTab from moving focus into the tab widget. The
		// earlier setting is restored afterwards.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);		
	}
	
	@Override
	public void onPageScrollStateChanged(final int state) {
		/* No implementation */
	}

	/**
	 * @return the number of the tabs
	 */
	@Override
	public int getCount() {
		return tabs.size();
	}
	
	/**
	 * Adds a tab bound to the {@link ViewPager}.
	 * 
	 * @param tabSpec Specification to create a new tab for the tab host.
	 * @param clss The Fragment class shown on the tab's page.
	 */
	public void addTab(final TabHost.TabSpec tabSpec, final Class clss) {
		tabSpec.setContent(new PagerTabContentFactory(context));

		final FragmentInfo info = new FragmentInfo(clss);

		// Tab index and page position must match, so tabs and the TabHost are always appended
		// together, in the same order.
		tabs.add(info);
		tabHost.addTab(tabSpec);
		
		// Observers are told only after both lists have grown, so getCount matches the TabHost.
		notifyDataSetChanged();
	}

	@Override
	public void onTabChanged(final String s) {
		// The page is chosen by the tab's position, not by its tag.
		final int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
	}
}
