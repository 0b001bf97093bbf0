/*
 * Retained worker fragment that obtains compressed wallpaper bytes and reports them to the
 * WallpaperListFragment that created it. The parent is recorded in the arguments as
 * fragment-manager state, so it can be looked up again after the parent is recreated. onResume
 * either starts a WallpaperCompressTask, when there are no bytes and no running task, or delivers
 * the stored bytes. The task stores its result here and calls deliverToParent.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Retain Fragment to store the wallpaper bytes.
 */
public final class WallpaperRetainFragment extends Fragment {
    private static final String ARGUMENT_BYTE_ARRAY_WALLPAPER = WallpaperRetainFragment.class.getName()
            + ".extra.BYTE_ARRAY_WALLPAPER"; //$NON-NLS-1$

    private static final String ARGUMENT_BUNDLE_PARENT_FRAGMENT = WallpaperRetainFragment.class
            .getName() + ".extra.BUNDLE_PARENT_FRAGMENT"; //$NON-NLS-1$

    private static final String TAG_PARENT_FRAGMENT = WallpaperRetainFragment.class.getName()
            + "TAG_PARENT_FRAGMENT";

    /**
     * Null until compression finishes; kept across recreation by instance retention and by the
     * saved instance state.
     */
    byte[] wallpaperBytes = null;

    /**
     * Non-null only while a compression task is running; the task clears it when it finishes.
     */
    WallpaperCompressTask compressTask = null;

    public static WallpaperRetainFragment newInstance(final FragmentManager parentFragmentManager,
            final WallpaperListFragment parentFragment) {
        if (parentFragmentManager == null) {
            throw new IllegalArgumentException("manager cannot be null"); //$NON-NLS-1$
        }

        if (parentFragment == null) {
            throw new IllegalArgumentException("parentFragment cannot be null"); //$NON-NLS-1$
        }

        final Bundle parentFragmentState = new Bundle();
        // putFragment records a reference to the parent that the same manager can resolve later,
        // which is why deliverToParent goes through getFragmentManager.
        parentFragmentManager.putFragment(
                parentFragmentState,
                TAG_PARENT_FRAGMENT,
                parentFragment);

        final WallpaperRetainFragment retainFragment = new WallpaperRetainFragment();

        final Bundle args = new Bundle();
        args.putBundle(
                ARGUMENT_BUNDLE_PARENT_FRAGMENT,
                parentFragmentState);

        retainFragment.setArguments(args);

        return retainFragment;
    }

    void deliverToParent() {
        final Fragment parent = getFragmentManager().getFragment(
                getArguments().getBundle(ARGUMENT_BUNDLE_PARENT_FRAGMENT),
                TAG_PARENT_FRAGMENT);

        ((WallpaperListFragment)parent).onWorkerFinished(this);
    }

    /**
     * @param retainFragment {@link WallpaperRetainFragment}
     * @return Wallpaper bytes
     */
    public static byte[] getWallpaperBytes(final WallpaperRetainFragment retainFragment) {
        return retainFragment.wallpaperBytes;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the bytes and the running task across configuration
        // changes.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            wallpaperBytes = savedInstanceState.getByteArray(ARGUMENT_BYTE_ARRAY_WALLPAPER);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByteArray(ARGUMENT_BYTE_ARRAY_WALLPAPER, wallpaperBytes);
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (wallpaperBytes == null && compressTask == null) {
            compressTask = new WallpaperCompressTask(this);
            compressTask.execute();
        } else if (wallpaperBytes != null) {
            // Stored bytes are delivered on every resume, so a parent that missed a delivery while
            // this fragment was detached still receives them.
            deliverToParent();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (compressTask != null) {
            // Cancelling stops onPostExecute from running for a fragment that is being destroyed.
            compressTask.cancel(true);
            compressTask = null;
        }
    }
}
