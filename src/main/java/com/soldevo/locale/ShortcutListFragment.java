package com.soldevo.locale;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

/**
 * Fragment listing the shortcut pickers for the shortcut setting.
 */
public final class ShortcutListFragment extends AbstractListFragment implements ResultCallback {

    /**
     * Background work uses callback APIs for the following {@link Loader}s.
     */
    private static final class Loaders {

        /**
         * Private constructor prevents instantiation
         *
         */
        private Loaders() {
            throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
        }

        /**
         * Loads the activities that handle {@code CREATE_SHORTCUT}.
         */
        /* package */static final int SHORTCUT_LIST_LOADER = 0;
    }

    /**
     * The adapter for managing the data set.
     */
    private ResolveInfoAdapter adapter = null;

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_activity_edit_shortcut_list_shortcuts, container, false);

        LocaleHelper.assignViewIds(rootView);

        return rootView;

    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final Loader createResult(final int id, final Bundle args) {
        /*
         * Determine which Loader to return.
         */
        switch (id) {
            case Loaders.SHORTCUT_LIST_LOADER: {
                final Intent pickIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                return new IntentQueryLoader(getActivity().getApplicationContext(), pickIntent, null);
            }
            default: {
                throw new AssertionError();
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The return value is ignored, and processing continues with the cleaned extras.
        LocaleHelper.clearCorruptExtras(data);

        final Object[] resultDetails = {requestCode, resultCode, data == null ? "null" : data.toString(), //$NON-NLS-1$
                data == null ? "null" : LocaleHelper.bundleToString(data.getExtras())}; //$NON-NLS-1$

        /*
         * If the user canceled, then do nothing. However, if the user selected a shortcut, then return
         * it as the result.
         */

        if (1 == requestCode && Activity.RESULT_OK == resultCode && null != data) {
            if (null != data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)) {

                // The shortcut intent must actually be an Intent. Otherwise no result is set and
                // the Activity stays open.
                if (null != data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) && data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) instanceof Intent) {

                    final Intent resultIntent = new Intent();

                    final Bundle resultBundle = new Bundle();
                    resultBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE", "shortcut"); //$NON-NLS-1$ //$NON-NLS-2$
                    // toUri(0) turns the shortcut Intent into a string so it fits a string extra
                    // in the bundle.
                    resultBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI", ((Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0)); //$NON-NLS-1$
                    resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle); //$NON-NLS-1$

                    // The shortcut's name becomes the blurb shown for this setting.
                    resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)); //$NON-NLS-1$

                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();

                }
            }
        }
    }

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        final ResolveInfo item = adapter.getItem(position).resolveInfo;

        final Object[] componentDetails = {item.activityInfo.packageName, item.activityInfo.name};

        trackEventPair("Shortcut Setting: Launch Shortcut Picker", "Component name", PluginComponent.flattenName(item.activityInfo.packageName, item.activityInfo.name)); //$NON-NLS-1$ //$NON-NLS-2$
        // Request code 1 is what onActivityResult checks for.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(item.activityInfo.packageName, item.activityInfo.name), 1);
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResult(final Loader loader) {

    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResultWithData(final Loader loader, final Object data) {
        /*
         * This thread is on the main thread
         */
        final List<ResolveInfoItem> items = (List<ResolveInfoItem>) data;

        switch (loader.getId()) {
            case Loaders.SHORTCUT_LIST_LOADER: {
                setEmptyText(getString(R.string.shortcut_shortcuts_empty_text));

                // Cleared first so a reload replaces the rows instead of appending duplicates.
                adapter.clear();

                for (final ResolveInfoItem item : items) {
                    /*
                     * The DialShortcut is only shown if this app holds CALL_PHONE.
                     */
                    if (PackageManager.PERMISSION_GRANTED == getActivity().getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, getActivity().getPackageName()) || !("alias.DialShortcut".equals(item.resolveInfo.activityInfo.name))) { //$NON-NLS-1$
                        adapter.add(item);
                    } else {
                        final Object[] componentDetails = {item.resolveInfo.activityInfo.packageName, item.resolveInfo.activityInfo.name};
                    }
                }

                if (isResumed()) {
                    super.setListShown(true);
                } else {
                    super.setListShownNoAnimation(true);
                }

                getListView().requestFocus();

                break;
            }
            default: {
                throw new AssertionError();
            }
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
         * Initialize the adapter. Note that each row is a simple_list_item_1
         */
        adapter = new ResolveInfoAdapter(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);

        /*
         * Start out with a progress indicator since the list will not show right away.
         */
        super.setListShown(false);

        getLoaderManager().initLoader(Loaders.SHORTCUT_LIST_LOADER, null, this);
    }
}
