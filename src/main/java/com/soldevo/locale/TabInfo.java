/*
 * Per-tab record: tag, fragment class to instantiate, and the fragment once it is found or
 * created.
 */
package com.soldevo.locale;

import android.support.v4.app.Fragment;

/**
 * Structure for tab meta data
 */
final class TabInfo {      
 
	final String tag;
    final Class clazz;
    Fragment fragment;       
 
   TabInfo(final String tag, final Class clazz) {

	   this.tag = tag;
       this.clazz = clazz;
   }       
}
