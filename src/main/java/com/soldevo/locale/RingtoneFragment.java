package com.soldevo.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Fragment listing the ringtone pickers on the device for editing the ringtone setting.
 */
public final class RingtoneFragment extends AbstractListFragment implements ResultCallback {
    /**
     * The key is prefixed with the class name so it cannot collide with keys the superclass writes
     * into the same saved-state Bundle.
     */
    private static final String KEY_DID_CHILD_CANCEL = RingtoneFragment.class.getName() + ".BOOLEAN_DID_CHILD_CANCEL";

    /**
     * If {@code true}, a single ringtone picker finishes the Activity instead of being launched again.
     */
    private boolean didChildCancel = false;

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
         * Loads a list of all of the {@code RINGTONE_PICKER}s on the device.
         */
        /* package */static final int RINGTONE_PICKER_LOADER = 0;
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
        final View rootView = inflater.inflate(R.layout.fragment_activity_edit_ringtone_list, container, false);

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
            // Queries every activity that handles ACTION_RINGTONE_PICKER. The list arrives in
            // reportResultWithData on the main thread.
            case Loaders.RINGTONE_PICKER_LOADER: {
                final Intent mainIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                return new IntentQueryLoader(getActivity().getApplicationContext(), mainIntent, null);
            }
            default:

                // Only ids declared in Loaders are passed here, so any other id is a programming
                // error.
                throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
        }
    }

    /**
     * Launches the chosen picker by explicit component and preselects the ringtone stored in an
     * existing bundle. Both names must be non-null and non-empty, or IllegalArgumentException is
     * thrown.
     */
    private void launchRingtonePicker(final String packageName, final String className) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be null or empty"); //$NON-NLS-1$
        }
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className cannot be null or empty"); //$NON-NLS-1$
        }

        trackEventPair("Ringtone Setting: Launch Ringtone Picker", "Component name", PluginComponent.flattenName(packageName, className)); //$NON-NLS-1$ //$NON-NLS-2$

        final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Hiding the "Default" entry means the picker returns either a concrete ringtone URI or no
        // URI.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The bundle is present when an existing setting is being edited and absent for a new one.
        // Either way the picker still launches.
        final Bundle existingBundle = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"); //$NON-NLS-1$
        if (null != existingBundle) {

            final String existingUri = existingBundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_URI"); //$NON-NLS-1$
            // A stored null URI means silence, so nothing is preselected.
            if (null != existingUri) {
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
            }
        }

        // The component may have been removed or disabled since the list loaded. Any launch
        // failure shows a toast and leaves the list on screen instead of crashing.
        try {
            startActivityForResult(ringtoneIntent.setClassName(packageName, className), 0);
        } catch (final Exception e) {
            Toast.makeText(getActivity(), R.string.soldevo_locale_application_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On RESULT_OK with data, builds the setting result and finishes. Anything else counts as a
     * cancel: the list reloads and didChildCancel is set.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        /*
         * Upon receiving a result from the child Activity, set the result from the parent Activity
         * appropriately.
         */

        if (LocaleHelper.clearCorruptExtras(data)) {
            getActivity().finish();
            return;
        }

        final Object[] resultDetails = {requestCode, resultCode, data == null ? "null" : data.toString(), //$NON-NLS-1$
                data == null ? "null" : LocaleHelper.bundleToString(data.getExtras())}; //$NON-NLS-1$

        if (Activity.RESULT_OK == resultCode && null != data) {

            // Shows the progress indicator while the ringtone title is looked up.
            super.setListShown(false);

            Ringtone ringtone = null;
            String ringtoneName = null;

            // A missing picked URI is treated as silence below.
            final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            final Object[] uriDetails = {ringtoneUri == null ? "null" : ringtoneUri.toString()}; //$NON-NLS-1$

            final Intent returnIntent = new Intent();

            if (null == ringtoneUri) {
                /*
                 * User wants silence
                 */
                ringtoneName = getString(R.string.ringtone_silent);
            } else {
                // getRingtone can return null for a URI it cannot open, and a NullPointerException
                // from the lookup is caught. Both leave the name null, so it falls back to "".
                try {
                    ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ringtoneUri);
                    if (null == ringtone) {
                        ringtoneName = null;
                    } else {
                        ringtoneName = ringtone.getTitle(getActivity().getApplicationContext());
                    }
                } catch (final NullPointerException e) {
                    ringtoneName = null;
                }
            }

            if (null == ringtoneName) {
                /*
                 * The title could not be determined, so fall back to the empty string.
                 */
                ringtoneName = ""; //$NON-NLS-1$
            }

            returnIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", ringtoneName); //$NON-NLS-1$

            /*
             * Set the bundle data.
             */
            final Bundle resultBundle = new Bundle();
            if (null == ringtoneUri) {
                // The key is written with a null value rather than left out, so the bundle always
                // carries the URI key and null means silence.
                resultBundle.putString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", null); //$NON-NLS-1$
            } else {
                resultBundle.putString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", ringtoneUri.toString()); //$NON-NLS-1$
            }
            resultBundle.putString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME", ringtoneName); //$NON-NLS-1$

            /*
             * Depending on the configuration, the bundle is checked to be valid.
             */
            final Configuration2 override = LocaleApplication.getCache(getActivity().getApplicationContext()).getConfiguration();
            // Validation runs only when a configuration is cached. A missing flag defaults to
            // true, which means check.
            if (null != override && override.genericConfig.getBoolean("SXnNeC6drUbr3ebmcI0LvGkRc", true)) { //$NON-NLS-1$

                try {
                    // This fragment built the bundle itself, so a BundleException is a bug and is
                    // rethrown unchecked.
                    RingtoneSetting.getInstance(getActivity().getPackageName()).checkBundle(resultBundle);
                } catch (final BundleException exception) {
                    /*
                     * This should be impossible because the Settings class should only produce valid
                     * Bundles
                     */
                    throw new RuntimeException(exception);
                }
            }

            returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle); //$NON-NLS-1$

            // The result must be set before finish() for the caller to receive it.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        } else {
            /*
             * The picker was canceled, so reload the list of pickers.
             */
            getLoaderManager().restartLoader(Loaders.RINGTONE_PICKER_LOADER, null, this);
            // The next load will then finish the Activity instead of relaunching a lone picker the
            // user just backed out of.
            didChildCancel = true;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final ResolveInfo item = adapter.getItem(position).resolveInfo;
        launchRingtonePicker(item.activityInfo.packageName, item.activityInfo.name);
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
            case Loaders.RINGTONE_PICKER_LOADER: {
                /*
                 * If there is only 1 ringtone picker on the device, launch it immediately, unless the
                 * child was canceled.
                 */
                if (1 == items.size()) {
                    // With exactly one picker, relaunching it after a cancel would loop, so the
                    // Activity finishes instead. Zero pickers, or two or more, take the list
                    // branch.
                    if (didChildCancel) {
                        getActivity().finish();
                    } else {
                        final ResolveInfoItem item = items.get(0);
                        launchRingtonePicker(item.resolveInfo.activityInfo.packageName, item.resolveInfo.activityInfo.name);
                    }
                } else {
                    if (isResumed()) {
                        super.setListShown(true);
                    } else {
                        super.setListShownNoAnimation(true);
                    }

                    // Clearing first matters because a restarted loader delivers the full list
                    // again. Appending would duplicate rows.
                    adapter.clear();
                    for (final ResolveInfoItem item : items) {
                        adapter.add(item);
                    }
                }
                break;
            }
            default: {
                throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
            }
        }
    }

    @Override
    public final void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);
        /*
         * Initialize the adapter. Note that each row is a simple_list_item_1
         */
        adapter = new ResolveInfoAdapter(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);

        /*
         * Start out with a progress indicator since the list will not show right away.
         */
        super.setListShown(false);

        // initLoader reconnects to an existing loader with this id instead of starting a new
        // query.
        getLoaderManager().initLoader(Loaders.RINGTONE_PICKER_LOADER, null, this);

        if (null != state) {
            didChildCancel = state.getBoolean(KEY_DID_CHILD_CANCEL);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_DID_CHILD_CANCEL, true);
    }
}
