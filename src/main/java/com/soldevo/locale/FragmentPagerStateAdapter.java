package com.soldevo.locale;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager adapter that keeps each page in a Fragment. Fragments of removed pages
 * are destroyed and only their saved state is kept.
 */
public abstract class FragmentPagerStateAdapter extends PagerAdapter
{
    /**
     * The fragment manager dealing with the fragments.
     */
    private final FragmentManager fragmentManager;

    /**
     * The pending fragment transaction, or {@code null} if there is none.
     */
    private FragmentTransaction transaction = null;

    /**
     * Saved states of removed fragments, by position.
     */
    private ArrayList savedStates = new ArrayList();

    /**
     * Fragments being held by the PagerAdapter.
     */
    private ArrayList fragments = new ArrayList();

    /**
     * A reference to the current view pagers primary item (fragment).
     */
    private Fragment currentPrimaryItem = null;

    /**
     * Constructor.
     * 
     * @param fm FragmentManager for interacting with fragments associated with
     *            this adapter.
     */
    public FragmentPagerStateAdapter(FragmentManager fm)
    {
        // Both lists start empty; each is indexed by page position and padded with null entries.
        fragmentManager = fm;
    }

    /**
     * Provide the {@link Fragment} associated with a specified position.
     * 
     * @param position Position index within the adapter for which a fragment is
     *            required.
     * @return Fragment reference for the given position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Returns the fragment for a position. The fragment is retrieved with
     * {@link #getItem(int)} and given its saved state, if any.
     * 
     * @param container View group in which the page view should be created.
     * @param position Index within the adapter of the page view to create.
     * @return Fragment to be displayed for the particular position of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Check to see if we are storing the fragment at this position
        if (fragments.size() > position)
        {
            // A fragment that is still held is returned as it is, with no transaction and no call
            // to getItem.
            Fragment initialized = (Fragment) fragments.get(position);
            if (initialized != null)
            {
                return initialized;
            }
        }

        /*
         * Since we are initializing our fragment we require a new transaction
         * to add it to the fragment manager.
         */
        if (transaction == null)
        {
            // One transaction collects all adds and removes until finishUpdate commits it.
            transaction = fragmentManager.beginTransaction();
        }

        // getItem is called only when no fragment is held for this position.
        Fragment fragment = getItem(position);

        /*
         * Get the state for the fragment, if one exists and apply it to the
         * fragment
         */
        if (savedStates.size() > position)
        {
            // A null entry means the position was never destroyed, or it was padding.
            Fragment.SavedState savedState = (Fragment.SavedState) savedStates.get(position);
            if (savedState != null)
            {
                fragment.setInitialSavedState(savedState);
            }
        }

        /*
         * Ensure the size of the fragments array list is large enough to
         * contain the fragment position
         */
        while (fragments.size() <= position)
        {
            // Padding with nulls lets set work at any position, e.g. size 2 and position 4 adds
            // three nulls.
            fragments.add(null);
        }

        // Finally add the fragment into view
        fragment.setMenuVisibility(false);
        fragments.set(position, fragment);
        // add works on the container id, so other fragments added to that container are
        // kept.
        transaction.add(container.getId(), fragment);

        return fragment;
    }

    /**
     * Commits the pending transaction, if there is one, and executes the
     * pending transactions of the fragment manager.
     */
    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (transaction != null)
        {
            // commitAllowingStateLoss lets the commit go through after the host's state was saved,
            // at the risk of losing this change on restore.
            transaction.commitAllowingStateLoss();
            // Cleared so the next add or remove starts a new transaction.
            transaction = null;
            // Runs the committed change now instead of waiting for it to be scheduled.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Removes the fragment at the specified position and stores its state.
     * 
     * @param position Index of which page should be removed.
     * @param view Fragment of the page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
        // view is the fragment that instantiateItem returned for this position.
        Fragment fragment = (Fragment) view;

        /*
         * Since we are removing a view from the fragment we need a transaction
         * to remove it from the fragment manager.
         */
        if (transaction == null)
        {
            transaction = fragmentManager.beginTransaction();
        }

        /*
         * Store the fragments state so it can be re-added at a later position.
         */
        while (savedStates.size() <= position)
        {
            savedStates.add(null);
        }
        // The state is saved while the fragment is still attached, before the transaction removes
        // it.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));

        // Finally, remove the fragment from view
        fragments.set(position, null);
        // The removal takes effect only when finishUpdate commits the transaction.
        transaction.remove(fragment);
    }

    /**
     * Restore any instances states held by an older instance of the adapter.
     * 
     * @param state Any bundled saved instance state. This bundle will contain
     *            the saved states of any fragments.
     * @param loader {@link ClassLoader} for any application classes that should
     *            be loaded.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        if (state != null)
        {
            Bundle bundle = (Bundle) state;
            // The class loader is set before any parcelable is read, so this app's classes can be
            // unmarshalled.
            bundle.setClassLoader(loader);

            // Restore the states of all of the individual fragments
            Parcelable[] savedStates = bundle.getParcelableArray("states");
            // Both lists are cleared, so entries held before the restore are dropped even when the
            // bundle has no states.
            this.savedStates.clear();
            this.fragments.clear();
            if (savedStates != null)
            {
                for (int i = 0; i < savedStates.length; i++)
                {
                    this.savedStates.add((Fragment.SavedState) savedStates[i]);
                }
            }

            // Restore any other fragments that may need saving
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext())
            {
                String key = keys.next();
                // Keys are the "f" + index keys written by saveState, e.g. "f3" gives index 3. The
                // "states" key does not start with "f".
                if (key.startsWith("f"))
                {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null)
                    {
                        // Ensure any holder arrays are large enough
                        while (fragments.size() <= index)
                        {
                            fragments.add(null);
                        }
                        fragment.setMenuVisibility(false);
                        fragments.set(index, fragment);
                    }
                    else
                    {
                        String badFragmentReason = "Bad fragment at key " + key;
                    }
                }
            }
        }
    }

    /**
     * Sets the primary item for the page adapter.
     * 
     * @param object Fragment of the primary page.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary item changes; the same fragment again does nothing.
        if (fragment != currentPrimaryItem)
        {
            if (currentPrimaryItem != null)
            {
                currentPrimaryItem.setMenuVisibility(false);
            }

            if (fragment != null)
            {
                fragment.setMenuVisibility(true);
            }

            currentPrimaryItem = fragment;
        }
    }

    /**
     * Determines whether the fragment returned from
     * {@link #instantiateItem(ViewGroup, int)} owns the given view.
     * 
     * @param view View associated with an object.
     * @param object Object to verify with the view.
     * @return {@code true} if the view equals the bound view, {@code false} if
     *         otherwise.
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // This compares by identity, not with equals.
        return ((Fragment) object).getView() == view;
    }

    /**
     * Return a {@link Bundle} containing the state of the individual pages.
     * 
     * @return Bundle containing state of the adapter, or {@code null} if there
     *         is nothing to save.
     */
    @Override
    public Parcelable saveState()
    {
        // Stays null when there are no saved states and no held fragments.
        Bundle state = null;

        // Store all the pages being held by this page adapter
        if (savedStates.size() > 0)
        {
            state = new Bundle();
            Fragment.SavedState[] statesArray = new Fragment.SavedState[savedStates.size()];
            // Null entries in savedStates become null elements of the array.
            savedStates.toArray(statesArray);
            state.putParcelableArray("states", statesArray);
        }

        // Store any individual fragments that may require saving
        for (int i = 0; i < fragments.size(); i++)
        {
            Fragment fragment = (Fragment) fragments.get(i);
            if (fragment != null)
            {
                if (state == null)
                {
                    state = new Bundle();
                }

                // This key format must match the parsing in restoreState.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, fragment);
            }
        }

        return state;
    }

    /**
     * Retrieve the fragment held at the specific position.
     * 
     * @param index Index of {@link Fragment} being received.
     * @return Returns the associated fragment.
     */
    public Fragment getFragment(int index)
    {
        // Returns null for destroyed or padded positions. An index at or beyond the list size
        // throws IndexOutOfBoundsException.
        return (Fragment) fragments.get(index);
    }
}
