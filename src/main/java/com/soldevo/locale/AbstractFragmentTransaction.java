/*
 * Declares the fragment-transaction operations as abstract methods and implements none of them.
 * Each operation returns the transaction, so calls can be chained. commit and
 * commitAllowingStateLoss end a chain by returning an int. Subclasses decide what each operation
 * does and what the returned int means.
 */
package com.soldevo.locale;

import android.support.v4.app.Fragment;

/**
 * A set of operations on fragments that is applied when committed.
 */
public abstract class AbstractFragmentTransaction
{
    public abstract AbstractFragmentTransaction add(int containerViewId, Fragment fragment, String tag);

    public abstract AbstractFragmentTransaction add(Fragment fragment, String tag);

    public abstract int commit();

    public abstract int commitAllowingStateLoss();

    public abstract AbstractFragmentTransaction attach(Fragment fragment);

    public abstract AbstractFragmentTransaction detach(Fragment fragment);

    public abstract AbstractFragmentTransaction disallowAddToBackStack();

    public abstract AbstractFragmentTransaction remove(Fragment fragment);

    public abstract AbstractFragmentTransaction replace(int containerViewId, Fragment fragment, String tag);

    public abstract AbstractFragmentTransaction replace(int containerViewId, Fragment fragment);
}
