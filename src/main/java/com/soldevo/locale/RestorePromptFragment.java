/*
 * Offers to restore a backup. On each start it restarts BackupFileLoader as loader 0, and on each
 * stop it destroys it, which also unregisters the media receiver. When a path arrives and no
 * prompt has been shown yet, the fragment marks askedAboutRestore and adds a RestoreHomeDialog for
 * that path, unless one already exists. The flag survives re-creation through saved state.
 * onCallback clears it and dismisses the dialog, so a later result can prompt again.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public final class RestorePromptFragment extends TrackedFragment implements LoaderManager.LoaderCallbacks<Object>, DialogCallback {

    private static final String EXTRA_ASKED_ABOUT_RESTORE = RestorePromptFragment.class.getName() +
        ".extra.BOOLEAN_ASKED_ABOUT_RESTORE";
    /**
     * Set once a prompt is triggered; stops later results from prompting again until onCallback
     * clears it.
     */
    private boolean askedAboutRestore = false;

    @Override
    public void onLoadFinished(Loader<Object> loader, Object object) {
        String path = (String) object;
        // A null path, meaning no restorable file or existing situations, never prompts.
        if (null != path && !askedAboutRestore) {
            askedAboutRestore = true;
            if (null == getFragmentManager().findFragmentByTag(
                    RestoreHomeDialog.class.getName())) {
                getFragmentManager().beginTransaction().
                    add(RestoreHomeDialog.newInstance(path),
                    RestoreHomeDialog.class.getName()).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        return new BackupFileLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored here, before onStart restarts the loader, so a re-created fragment does not
        // prompt a second time.
        if (null != savedInstanceState) {
            askedAboutRestore = savedInstanceState.getBoolean(EXTRA_ASKED_ABOUT_RESTORE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_ASKED_ABOUT_RESTORE, askedAboutRestore);
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader discards any old loader, so each start runs a new search.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying on stop resets the loader, which unregisters its receiver while the fragment
        // is not visible.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onCallback() {
        askedAboutRestore = false;
        // The dialog may already be gone, in which case only the flag is cleared.
        DialogFragment fragment = (RestoreHomeDialog) getFragmentManager().
            findFragmentByTag(RestoreHomeDialog.class.getName());
        if (null != fragment) {
            fragment.dismiss();
        }
    }
}
