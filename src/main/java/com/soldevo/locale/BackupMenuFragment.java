/*
 * Headless fragment that adds a backup menu item, shown only once BackupPathLoader (loader 0) has
 * reported a writable backup path. The loading flag keeps the item hidden until the first result
 * arrives. onLoadFinished stores the path and updates the item if the menu already exists.
 * onCreateOptionsMenu applies the stored state when the menu is built later. A tap shows a
 * BackupDialogFragment for that path unless one is already attached under its class-name tag.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class BackupMenuFragment extends TrackedFragment implements MenuItem.OnMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Object> {

    /**
     * True from onActivityCreated until the first result, so a menu built in between keeps the
     * item hidden.
     */
    private boolean loading = false;
    /**
     * Null means no writable location was found, which hides the item.
     */
    private String backupPath = null;
    private MenuItem backupMenuItem = null;

    private static void setMenuItemVisible(MenuItem menuItem, boolean state) {
        menuItem.setVisible(state);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        // Only id 0 exists; any other id is rejected with an exception.
        if (0 == id) return new BackupPathLoader(getActivity().getApplicationContext());
        throw new IllegalArgumentException(String.format("Loader id %d is unknown", id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_backup, menu);
        backupMenuItem = menu.findItem(R.id.menu_backup);
        backupMenuItem.setOnMenuItemClickListener(this);
        // For example, if the menu is built while loading, the item is hidden; if it is built
        // after a null result it stays hidden, and after a path result it is shown.
        if (!loading) {
            setMenuItemVisible(backupMenuItem, null != backupPath);
        } else setMenuItemVisible(backupMenuItem, false);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object object) {
        // A null result, such as when storage is unmounted, hides the item again on later reloads.
        String path = (String) object;
        switch (loader.getId()) {
            case 0:
                loading = false;
                backupPath = path;
                // The menu may not exist yet; onCreateOptionsMenu then applies backupPath when it
                // is built.
                if (null != backupMenuItem) {
                    setMenuItemVisible(backupMenuItem, null != backupPath);
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("Loader id %d is unknown",
                    loader.getId()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loading = true;
        // initLoader reuses an existing loader with id 0, whose onStartLoading redelivers its
        // cached path without a new scan.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_backup:
                // The tag lookup stops repeated taps from stacking a second dialog.
                if (null == getFragmentManager().findFragmentByTag(
                        BackupDialogFragment.class.getName())) {
                    BackupDialogFragment.newInstance(backupPath).
                        show(getFragmentManager(), BackupDialogFragment.class.getName());
                }
                return true;
            default:
                // Returning false lets other handlers process items that are not this one.
                return false;
        }
    }
}
