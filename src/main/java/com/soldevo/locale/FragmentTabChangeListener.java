package com.soldevo.locale;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

import java.util.HashMap;

/**
 * Listener for initializing the fragment of the newly selected tab
 */
public final class FragmentTabChangeListener implements TabHost.OnTabChangeListener {
	
	/**
	 * Maps tab tag to TabInfo. Adding a tab with an existing tag replaces the earlier entry.
	 */
	private final HashMap tabs = new HashMap();

	private final Activity activity;
	
	private final TabHost tabHost;
	
	private TabInfo currentTab;
	
	/**
	 * Registers itself on the TabHost, replacing any listener set earlier.
	 */
	public FragmentTabChangeListener(final Activity activity, final TabHost tabHost) {
		
		this.activity = activity;
		this.tabHost = tabHost;
		this.tabHost.setOnTabChangedListener(this);
	}
	
	/**
	 * Looks up the fragment by the tab tag, so a fragment restored by the fragment manager is
	 * reused rather than created again.
	 */
	public void addTab(final TabHost.TabSpec tabSpec, final Class aClass) {
		
		tabSpec.setContent(new TabContentCreator(activity));
		
		final String tag = tabSpec.getTag();
		
		final TabInfo info = new TabInfo(tag, aClass);
		info.fragment = ((ConditionHost)activity).getSettingsStore().findFragmentByTag(tag);
		if(info.fragment!=null && info.fragment.isDetached()==false) {
			AbstractFragmentTransaction transaction = ((ConditionHost)activity).getSettingsStore().beginTransaction();
			transaction.attach(info.fragment);
			transaction.commit();
		}
		tabs.put(tag, info);
		this.tabHost.addTab(tabSpec);
	}
	
	@Override
	public void onTabChanged(final String tag) {
		
		// An unknown tag gives null. The old tab is still processed, and currentTab becomes null.
		final TabInfo newTab = (TabInfo)tabs.get(tag);
		// Reselecting the current tab does nothing.
		if(currentTab!=newTab) {
			AbstractFragmentTransaction fragTransaction = ((ConditionHost)activity).getSettingsStore().beginTransaction();
			if(currentTab!=null && currentTab.fragment!=null){
				fragTransaction.attach(currentTab.fragment);
			}
		
			if(newTab!=null) {
				// The first selection of a tab creates its fragment, tagged with the tab tag so
				// that addTab can find it after a restart.
				if(newTab.fragment==null) {
					newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), null);
					fragTransaction.replace(R.id.realtabcontent, newTab.fragment,newTab.tag);
				}
				else
				{
					fragTransaction.detach(newTab.fragment);
				}
			}				
			currentTab = newTab;
			// Pending transactions are executed at once rather than on a later pass of the main
			// loop.
			fragTransaction.commit();
			((ConditionHost)activity).getSettingsStore().executePendingTransactions();
			// Drop the focus of the search action view, if there is one
			if(LocationConditionActivityGoogleMaps.getSearchItem((LocationConditionActivityGoogleMaps)activity)!=null){
				LocationConditionActivityGoogleMaps.getSearchItem((LocationConditionActivityGoogleMaps)activity).getActionView()
						.clearFocus();
			}   
		}
	}
}
