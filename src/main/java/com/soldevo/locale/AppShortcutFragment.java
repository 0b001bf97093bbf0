package com.soldevo.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

/**
 * Fragment listing apps for the shortcut setting.
 */
public final class AppShortcutFragment extends ListFragment implements ResultCallback {
    /**
     * The key is prefixed with the class name so it cannot collide with superclass entries in the
     * saved-state Bundle.
     */
    private static final String KEY_IS_SHOWING_ALL = AppShortcutFragment.class.getName() + ".extra.BOOLEAN_IS_SHOWING_ALL";

    /**
     * Background work uses callback APIs for the following {@link Loader}s.
     */
    private static final class Loaders {

        /**
         * Private constructor prevents instantiation
         *
         * @throws UnsupportedOperationException because this class cannot be instantiated.
         */
        private Loaders() {
            throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
        }

        /**
         * Loads the apps that can be chosen for the shortcut.
         */
        /* package */static final int SHORTCUT_APPS_LOADER = 0;
    }

    /**
     * The adapter for managing the data set.
     */
    private ResolveInfoAdapter adapter = null;

    /**
     * packageName, className and label describe the current selection. They are set together or
     * cleared together, and saved only when all three are non-empty.
     */
    private String packageName = null;

    private String className = null;

    private String label = null;

    /**
     * If {@code true}, the list is showing all the {@code MAIN} activities. If {@code false}, the list
     * shows only launcher and home activities.
     */
    private boolean showAll = false;

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_activity_edit_shortcut_list_apps, container, false);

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
            case Loaders.SHORTCUT_APPS_LOADER: {
                final Intent mainIntent;

                // Show-all uses one MAIN query. Otherwise launcher and home activities are queried
                // together as two intents.
                if (showAll) {

                    mainIntent = new Intent(Intent.ACTION_MAIN);
                    return new IntentQueryLoader(getActivity().getApplicationContext(), mainIntent, null);
                } else {
                    final Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

                    return new IntentQueryLoader(getActivity().getApplicationContext(), new Intent[]{launcherIntent, homeIntent}, null);
                }
            }
            default:
                /*Unreachable*/
                throw new AssertionError();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the selection is seeded from the incoming setting bundle. After
        // recreation the saved state is used, so choices made since launch are kept.
        if (null == savedInstanceState) {
            final Bundle existingBundle = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$
            if (null != existingBundle) {
                // A malformed incoming bundle is treated as a programming error and rethrown
                // unchecked.
                try {
                    /*
                     * The return value is discarded, since this is just checking that the bundle is valid.
                     */
                    ShortcutSetting.getInstance(getActivity().getPackageName()).checkBundle(existingBundle);
                } catch (final BundleException e) /* Should never happen */ {
                    throw new RuntimeException(e);
                }

                final String type = existingBundle.getString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"); //$NON-NLS-1$
                // Only the "app" type preselects an entry. Any other type leaves the selection
                // empty.
                if ("app".equals(type)) { //$NON-NLS-1$

                    final String existingPackage = existingBundle.getString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE"); //$NON-NLS-1$
                    final String existingClass = existingBundle.getString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS"); //$NON-NLS-1$
                    final String existingBlurb = getActivity().getIntent().getStringExtra("com.soldevo.locale.intent.extra.BLURB"); //$NON-NLS-1$

                    // A partial entry is ignored entirely, so the three fields are never half set.
                    if (!TextUtils.isEmpty(existingPackage) && !TextUtils.isEmpty(existingClass) && !TextUtils.isEmpty(existingBlurb)) {

                        this.packageName = existingPackage;
                        this.className = existingClass;
                        label = existingBlurb;

                        /*
                         * Show all activities if the existing one is neither a LAUNCHER nor a HOME activity.
                         */
                        final List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN), PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);

                        // If the saved component has neither LAUNCHER nor HOME, show-all is
                        // switched on so the entry appears in the list. If it is not found at all,
                        // showAll stays false.
                        for (final ResolveInfo item : resolveInfos) {
                            if (item.activityInfo.name.equals(className) && item.activityInfo.packageName.equals(packageName)) {
                                if (!item.filter.hasCategory(Intent.CATEGORY_LAUNCHER) && !item.filter.hasCategory(Intent.CATEGORY_HOME)) {
                                    showAll = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A missing key reads as false, meaning launcher and home only.
            showAll = savedInstanceState.getBoolean(KEY_IS_SHOWING_ALL);

            final String existingPackage = savedInstanceState.getString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE"); //$NON-NLS-1$
            final String existingClass = savedInstanceState.getString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS"); //$NON-NLS-1$
            final String existingBlurb = savedInstanceState.getString("com.soldevo.locale.intent.extra.BLURB"); //$NON-NLS-1$

            if (!TextUtils.isEmpty(existingPackage) && !TextUtils.isEmpty(existingClass) && !TextUtils.isEmpty(existingBlurb)) {
                this.packageName = existingPackage;
                this.className = existingClass;
                label = existingBlurb;
            }
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
         * Set up Spinner.
         */
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);

        /*
         * Sets the selected spinner.
         */
        spinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(), R.array.shortcut_filter_states, showAll ? R.string.shortcut_apps_filter_all : R.string.shortcut_apps_filter_home_only));

        spinner.setOnItemSelectedListener(new ShortcutFilterListener(this));

    }

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        final ResolveInfo resolveInfo = adapter.getItem(position).resolveInfo;

        // The package comes from applicationInfo. The match in reportResultWithData uses the same
        // field so that a saved entry can be found again.
        packageName = resolveInfo.activityInfo.applicationInfo.packageName;
        className = resolveInfo.activityInfo.name;

        label = resolveInfo.loadLabel(getActivity().getPackageManager()).toString();

        // The result is set without finishing, so the user can change the choice. The last
        // setResult before the Activity finishes wins.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && !TextUtils.isEmpty(label)) {

            final Intent returnIntent = new Intent();

            final Bundle resultBundle = new Bundle();
            resultBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE", "app"); //$NON-NLS-1$ //$NON-NLS-2$
            resultBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE", packageName); //$NON-NLS-1$
            resultBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS", className); //$NON-NLS-1$
            returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle); //$NON-NLS-1$

            returnIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", label); //$NON-NLS-1$

            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResult(final Loader loader) {
        switch (loader.getId()) {
            case Loaders.SHORTCUT_APPS_LOADER: {
                break;
            }
            default: {
                throw new AssertionError();
            }
        }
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
            case Loaders.SHORTCUT_APPS_LOADER: {
                // The empty text is set only once data arrives (setShowAll clears it), so it does
                // not appear while loading.
                setEmptyText(getString(R.string.shortcut_apps_empty_text));

                adapter.clear();

                for (final ResolveInfoItem item : items) {
                    adapter.add(item);
                }

                if (isResumed()) {
                    super.setListShown(true);
                } else {
                    super.setListShownNoAnimation(true);
                }

                getListView().requestFocus();

                /*
                 * Do not search the list if there was no existing entry.
                 */
                if (TextUtils.isEmpty(className) || TextUtils.isEmpty(packageName)) {
                    break;
                }

                /*
                 * Search the array for the previous value and check it.
                 */
                boolean isFound = false;
                final int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    final ResolveInfo item = adapter.getItem(i).resolveInfo;

                    if (item.activityInfo.applicationInfo.packageName.equals(packageName) && item.activityInfo.name.equals(className)) {
                        getListView().setItemChecked(i, true);
                        getListView().setSelection(i);
                        isFound = true;

                        // The label is refreshed from the PackageManager, replacing the saved
                        // blurb with the current label.
                        label = item.loadLabel(getActivity().getPackageManager()).toString();

                        break;
                    }
                }

                // A selection that is not in the new list is dropped, so onSaveInstanceState will
                // not keep it.
                if (!isFound) {
                    /*
                     * The previous app is not in the new set, so clear the old selection.
                     */
                    getListView().clearChoices();
                    packageName = null;
                    className = null;
                    label = null;
                }
                break;
            }
            default: {
                throw new AssertionError();
            }
        }
    }

    /**
     * Resets the list to the given setting. Note the adapter is reset instead of swapped, because the
     * checkbox style needs to be changed.
     */
    public final void setShowAll(final boolean isShowAll) {

        // Returns early when unchanged. This absorbs the Spinner's initial callback without
        // reloading.
        if (showAll != isShowAll) {
            showAll = isShowAll;

            // The single-choice row layout is reapplied with a fresh adapter, per the method
            // comment.
            adapter = new ResolveInfoAdapter(getActivity(), android.R.layout.simple_list_item_single_choice);
            getListView().setAdapter(adapter);
            super.setListShown(false);

            setEmptyText(null);

            // Cleared because the reloaded list may not contain the old selection.
            packageName = null;
            className = null;
            label = null;

            // restartLoader discards the old loader, so createResult runs again and reads the new
            // showAll.
            getLoaderManager().restartLoader(Loaders.SHORTCUT_APPS_LOADER, null, this);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
         * Initialize the adapter. Note that each row is a simple_list_item_single_choice
         */
        adapter = new ResolveInfoAdapter(getActivity(), android.R.layout.simple_list_item_single_choice);

        setListAdapter(adapter);

        /*
         * Start out with a progress indicator since the list will not show right away.
         */
        super.setListShown(false);

        getLoaderManager().initLoader(Loaders.SHORTCUT_APPS_LOADER, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_SHOWING_ALL, showAll);

        // All-or-nothing, matching the checks used when restoring in onCreate.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className) && !TextUtils.isEmpty(label)) {
            outState.putString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE", packageName); //$NON-NLS-1$
            outState.putString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS", className); //$NON-NLS-1$
            outState.putString("com.soldevo.locale.intent.extra.BLURB", label); //$NON-NLS-1$
        }
    }
}
