/*
 * Declares, as abstract methods only, the fragment manager operations the rest of the code can
 * call without tying itself to one concrete manager: beginning transactions, popping the back
 * stack, saving and storing fragment state, and finding fragments by tag.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/*
 * Common set of fragment manager operations.
 */
public abstract class FragmentManagerBase
{
	public abstract FragmentTransaction beginTransaction();

	public abstract void popBackStack(int level);
	
	public abstract Fragment.SavedState saveFragmentState(final Fragment fragment);
	
	public abstract Fragment findFragmentByTag(final String tag);
	
	public abstract Fragment getFragment(final Bundle savedInstanceState, final String tag);
	
	public abstract void putFragment(final Bundle savedInstanceState, final String tag, final Fragment fragment);
	
	public abstract boolean isStateSaved();
	
	public abstract void executePendingTransactions();
}
