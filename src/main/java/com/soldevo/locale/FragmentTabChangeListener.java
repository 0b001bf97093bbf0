/*
 * Swaps fragments inside a TabHost so that only the selected tab's fragment is attached. addTab
 * stores a TabInfo for each tag and detaches any fragment the FragmentManager already holds under
 * that tag. onTabChanged then detaches the previous tab's fragment and attaches or creates the new
 * one in a single transaction, which it runs at once. The activity is cast to FragmentActivity
 * throughout, and in onTabChanged also to LocationConditionActivityGoogleMaps, so it must be both.
 */
package com.soldevo.locale;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

import java.util.HashMap;

/**
 * Listener for initializing the fragment of the newly selected tab
 */
public final class FragmentTabChangeListener implements TabHost.OnTabChangeListener {
	
	/**
	 * Maps each tab tag to its TabInfo; filled by addTab and read by onTabChanged.
	 */
	private final HashMap tabs = new HashMap();

	private final Activity activity;
	
	private final TabHost tabHost;
	
	/**
	 * Tab whose fragment is attached now; null until the first tab change.
	 */
	private TabInfo currentTab;
	
	public FragmentTabChangeListener(final Activity activity, final TabHost tabHost) {
		
		this.activity = activity;
		this.tabHost = tabHost;
		// From here on, every tab switch on this TabHost is routed to onTabChanged.
		this.tabHost.setOnTabChangedListener(this);
	}
	
	public void addTab(final TabHost.TabSpec tabSpec, final Class aClass) {
		
		tabSpec.setContent(new PagerTabContentFactory(activity));
		
		final String tag = tabSpec.getTag();
		
		final TabInfo info = new TabInfo(tag, aClass);
		info.fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment restored under this tag may still be attached; detaching it leaves
		// onTabChanged to attach only the selected one.
		if(info.fragment!=null && info.fragment.isDetached()==false) {
			FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
			transaction.detach(info.fragment);
			transaction.commit();
		}
		tabs.put(tag, info);
		this.tabHost.addTab(tabSpec);
	}
	
	@Override
	public void onTabChanged(final String tag) {
		
		final TabInfo newTab = (TabInfo)tabs.get(tag);
		// Reselecting the current tab changes nothing.
		if(currentTab!=newTab) {
			FragmentTransaction fragTransaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
			if(currentTab!=null && currentTab.fragment!=null){
				fragTransaction.detach(currentTab.fragment);
			}
		
			if(newTab!=null) {
				// The first visit creates the fragment from the stored class with no arguments,
				// tagged so addTab can find it after a restore; later visits just reattach it.
				if(newTab.fragment==null) {
					newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), null);
					fragTransaction.replace(R.id.realtabcontent, newTab.fragment,newTab.tag);
				}
				else
				{
					fragTransaction.attach(newTab.fragment);
				}
			}				
			currentTab = newTab;
			// Committing and then executing pending transactions applies the swap now rather than
			// on a later pass of the main loop.
			fragTransaction.commit();
			((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
			// Drop the focus of the search action view, if there is one
			if(LocationConditionActivityGoogleMaps.getSearchItem((LocationConditionActivityGoogleMaps)activity)!=null){
				LocationConditionActivityGoogleMaps.getSearchItem((LocationConditionActivityGoogleMaps)activity).getActionView()
						.clearFocus();
			}   
		}
	}
}
