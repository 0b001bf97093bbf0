/*
 * Lets the user pick a wallpaper chooser, opens it, and returns the resulting wallpaper as the
 * activity result. On creation, a loader finds activities that handle the set-wallpaper and
 * live-wallpaper-chooser intents. At the same time, a retained worker captures the current
 * wallpaper under the old tag. Only when both are done does maybeLaunchPicker act: with one
 * chooser it opens it directly, otherwise it shows the list. When the chooser reports a change,
 * onResume adds a second worker under the new tag, and that worker's bytes go into the result
 * bundle before the activity finishes.
 */
package com.soldevo.locale;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Fragment for the user to select a wallpaper picker.
 */
public final class WallpaperListFragment extends AbstractListFragment implements ResultCallback {
    /**
     * Fragment tag of the worker that captures the wallpaper before any chooser runs.
     */
    private static final String OLD_WALLPAPER_TAG = WallpaperListFragment.class.getName() + ".TAG_OLD_WALLPAPER";

    /**
     * Fragment tag of the worker that captures the wallpaper after a chooser reports a change;
     * when it finishes, the activity ends.
     */
    private static final String NEW_WALLPAPER_TAG = WallpaperListFragment.class.getName() + ".TAG_NEW_WALLPAPER";

    private static final String DID_CHILD_CANCEL_EXTRA = WallpaperListFragment.class.getName()
            + ".extra.BOOLEAN_DID_CHILD_CANCEL";

    /**
     * Current state of the Loader.
     */
    private boolean loading = false;

    /**
     * Whether or not the old wallpaper is being stored.
     */
    private boolean oldWallpaperPending = false;

    /**
     * Whether or not the new wallpaper is being stored.
     */
    private boolean saving = false;

    /**
     * Whether the picker returned without a new wallpaper being set. Saved
     * with the instance state.
     */
    private boolean didChildCancel = false;

    /**
     * Adapter for displaying the intents.
     */
    private ResolveInfoAdapter adapter = null;

    /**
     * Used to listen for wallpaper change broadcasts while the picker is open.
     */
    private WallpaperChangeReceiver changeReceiver = null;

    public static String getNewWallpaperTag() {
        return NEW_WALLPAPER_TAG;
    }

    public static String getOldWallpaperTag() {
        return OLD_WALLPAPER_TAG;
    }

    /**
     * Acts only when the loader, the old-wallpaper worker and saving are all done and no
     * new-wallpaper worker exists, so callers can invoke it after clearing their own flag.
     */
    private void maybeLaunchPicker() {
        final Object[] args = new Object[] {
                oldWallpaperPending,
                loading,
                saving,
                getFragmentManager().findFragmentByTag(WallpaperListFragment.getNewWallpaperTag()) != null
        };

        // A lone chooser the user already backed out of would just reopen, so the activity closes
        // instead; for example, one result plus didChildCancel true finishes at once.
        if ((1 == this.adapter.getCount()) && this.didChildCancel) {
            getActivity().finish();
            return;
        }

        if (!oldWallpaperPending && !loading && !saving && getFragmentManager().findFragmentByTag(WallpaperListFragment.getNewWallpaperTag()) == null) {
            // A single chooser skips the list and is opened through the fragment registered under
            // this class's name as its tag.
            if (1 == adapter.getCount()) {
                final ResolveInfoItem resolveItem = adapter.getItem(0);
                ((WallpaperListFragment)getFragmentManager().findFragmentByTag(WallpaperListFragment.class.getName()))
                        .launchWallpaperPicker(resolveItem.resolveInfo.activityInfo.packageName, resolveItem.resolveInfo.activityInfo.name);
            } else if (!isResumed()) {
                // Before the fragment is resumed, the list appears without animation.
                super.setListShownNoAnimation(true);
            } else {
                super.setListShown(true);
            }
        }
    }

    private void launchWallpaperPicker(final String packageName, final String className) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be null or empty"); //$NON-NLS-1$
        }
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className cannot be null or empty"); //$NON-NLS-1$
        }

        // Records an analytics event carrying the flattened component name of the chosen chooser.
        trackEventPair("Wallpaper Setting: Launch Wallpaper Picker", "Component name", PluginComponent.flattenName(packageName, className));

        // The receiver is created once per fragment and only when the configuration switch allows
        // it, so a repeated launch does not register it again.
        if (isReceiverEnabled(getActivity().getApplicationContext())) {
            if (changeReceiver == null) {
                changeReceiver = new WallpaperChangeReceiver();

                // The internal action is accepted only from senders holding the internal
                // permission; the system wallpaper-changed action gets a second registration
                // without a permission.
                getActivity().getApplicationContext().registerReceiver(
                        changeReceiver,
                        new IntentFilter("com.soldevo.locale.intent.action.CHANGING_WALLPAPER"),
                        "com.soldevo.locale.permission.INTERNAL",
                        null);

                getActivity().getApplicationContext().registerReceiver(
                        changeReceiver,
                        new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
            }
        }

        try {
            startActivityForResult(new Intent(Intent.ACTION_SET_WALLPAPER).setClassName(packageName, className), 0);
        } catch (final Exception e) {
            Toast.makeText(getActivity(), R.string.soldevo_locale_application_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isReceiverEnabled(final Context callerContext) {
        // Reads a boolean from the cached generic configuration, which is true when the key is
        // absent.
        return LocaleApplication.getCache(callerContext).getConfiguration().genericConfig.getBoolean("LlqpRu5T5Nnida4YQ92wbKFhj", true); //$NON-NLS-1$
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View root = inflater.inflate(
                R.layout.fragment_activity_edit_wallpaper_list,
                container,
                false);

        // text1 is made visible only on devices that report live wallpaper support.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)) {
            root.findViewById(R.id.text1).setVisibility(View.VISIBLE);
        }

        LocaleHelper.assignViewIds(root);

        return root;
    }

    @Override
    public final Loader createResult(final int loaderId, final Bundle args) {
        switch (loaderId) {
            // Loader 0 is the only loader; it queries activities for both the set-wallpaper and
            // live-wallpaper-chooser intents.
            case 0: {
                return new IntentQueryLoader(
                        getActivity().getApplicationContext(),
                        new Intent(Intent.ACTION_SET_WALLPAPER),
                        new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            }
            default: {
                throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Corrupt extras are cleared before the data is read below.
        LocaleHelper.clearCorruptExtras(data);

        final Object[] args = new Object[] {
                requestCode,
                resultCode,
                data == null ? "null" : data.toString(), //$NON-NLS-1$
                data == null ? "null" : LocaleHelper.bundleToString(data.getExtras()) //$NON-NLS-1$
        };

        // A canceled result still counts as a change when the receiver recorded a wallpaper change
        // that had no preceding changing-wallpaper broadcast.
        if ((resultCode == Activity.RESULT_OK)
                || (resultCode == Activity.RESULT_CANCELED
                        && isReceiverEnabled(getActivity().getApplicationContext())
                        && changeReceiver != null
                && changeReceiver.externalChange)) {
            // The list is hidden and saving is set; the onResume that follows the result then adds
            // the new-wallpaper worker.
            super.setListShownNoAnimation(false);
            saving = true;
        } else {
            // Otherwise the chooser list is reloaded and the cancel is remembered, so
            // maybeLaunchPicker finishes instead of reopening a lone chooser.
            getLoaderManager().restartLoader(0, null, this);
            didChildCancel = true;
        }
    }

    @Override
    public final void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        final ResolveInfo resolveInfo = this.adapter.getItem(position).resolveInfo;

        launchWallpaperPicker(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    }

    @Override
    public final void reportResult(final Loader loader) {
        /*
         * Intentional no-op
         */
    }

    @Override
    public final void reportResultWithData(final Loader loader, final Object data) {
        // The loader delivers a list of ResolveInfoItem, and its contents replace everything in
        // the adapter.
        final List<ResolveInfoItem> resultList = (List<ResolveInfoItem>)data;

        switch (loader.getId()) {
            case 0: {
                loading = false;

                adapter.clear();
                for (final ResolveInfoItem item : resultList) {
                    adapter.add(item);
                }

                // If the old-wallpaper worker is still running, this call does nothing, and
                // onWorkerFinished calls it again later.
                maybeLaunchPicker();
                return;
            }
            default: {
                throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
            }
        }
    }

    final void onWorkerFinished(final WallpaperRetainFragment worker) {
        if (worker == null) {
            throw new IllegalArgumentException("worker cannot be null"); //$NON-NLS-1$
        }

        // Workers are told apart by their fragment tag; any other tag is treated as an assertion
        // failure.
        if (NEW_WALLPAPER_TAG.equals(worker.getTag())) {
            final Intent result = new Intent();
            // The blurb is an empty string, and the bundle carries only the captured wallpaper
            // bytes.
            result.putExtra(
                    "com.soldevo.locale.intent.extra.BLURB",
                    getString(R.string.empty_string));

            final Bundle resultExtras = new Bundle();
            resultExtras.putByteArray(
                    "com.soldevo.locale.setting.wallpaper.extra.BYTE_ARRAY_WALLPAPER",
                    WallpaperRetainFragment.getWallpaperBytes(worker));
            result.putExtra(
                    "com.soldevo.locale.intent.extra.BUNDLE",
                    resultExtras);

            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } else if (OLD_WALLPAPER_TAG.equals(worker.getTag())) {
            // Clearing this flag lets maybeLaunchPicker proceed once the loader is also done.
            oldWallpaperPending = false;

            maybeLaunchPicker();
        } else {
            throw new AssertionError();
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ResolveInfoAdapter(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);

        super.setListShown(false);
        loading = true;
        this.getLoaderManager().initLoader(0, null, this);

        // Set on every creation; after recreation the retained old-wallpaper worker is not added
        // again, and its onResume reports again if it already holds bytes.
        oldWallpaperPending = true;
        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(WallpaperRetainFragment.newInstance(getFragmentManager(), this), OLD_WALLPAPER_TAG);
            transaction.commit();
        } else {
            // Only the cancel flag is restored from saved state; the other flags are set afresh
            // during creation.
            this.didChildCancel = savedInstanceState.getBoolean(DID_CHILD_CANCEL_EXTRA);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(
                DID_CHILD_CANCEL_EXTRA,
                this.didChildCancel);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The tag check stops a second new-wallpaper worker from being added if onResume runs
        // again before the first one finishes.
        if (saving && getFragmentManager().findFragmentByTag(NEW_WALLPAPER_TAG) == null) {
            // Capture the newly set wallpaper.
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(WallpaperRetainFragment.newInstance(getFragmentManager(), this), NEW_WALLPAPER_TAG);
            transaction.commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Unregister wallpaper change receiver.
        if (changeReceiver != null) {
            // Unregistering uses the application context because both registrations were made
            // there.
            getActivity().getApplicationContext().unregisterReceiver(changeReceiver);

            changeReceiver = null;
        }
    }
}
