/*
 * Puts an on/off switch into the action bar and keeps it in step with a stored boolean preference
 * that says whether the service is enabled. onCreate builds the switch hidden, onCreateOptionsMenu
 * places it in the action bar, and onActivityCreated starts loader 0, which reads the preference.
 * onLoadFinished then shows, enables and checks the switch. A click disables the switch, sets
 * togglePending and starts ServiceToggleRunnable on a new thread; the switch is re-enabled the
 * next time the loader delivers a value. At most one toast is held at a time, and it is cancelled
 * before a new one is shown and in onPause.
 */
package com.soldevo.locale;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

/**
 * Fragment with a switch in the action bar that toggles the situation service.
 */
public final class HomeToggleFragment extends TrackedFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * {@code Boolean} of whether the service is enabled. Prior to receiving the loaded preference, this value is {@code null}.
     */
    Boolean serviceEnabled = null;

    /**
     * Created in onCreate instead of being inflated, because it is shown as the action bar's
     * custom view rather than inside the fragment's layout.
     */
    private Switch toggleSwitch = null;

    /**
     * {@code true} while a toggle of the service state is in progress.
     */
    private boolean togglePending = false;

    /**
     * The toast last shown, kept so that it can be cancelled when another one replaces it or when
     * the fragment pauses.
     */
    private Toast toast = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public final Loader<Object> onCreateLoader(final int id, final Bundle args) {
        // Only loader id 0 is used by this fragment; any other id throws AssertionError.
        switch (id) {
            case 0:
                // Reads a boolean from the named preferences file, with false as the default
                // value.
                return new PreferenceValueLoader(this.getActivity().getApplicationContext(),
                        "com.soldevo.locale.preferences.main",
                        "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1",
                        Boolean.FALSE);
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaderReset(final Loader<Object> loader) {
        /*
         * No-op
         */
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoadFinished(final Loader<Object> loader, final Object dataObj) {
        final Boolean state = (Boolean) dataObj;

        switch (loader.getId()) {
            case 0:
                this.serviceEnabled = state;

                // The disabled toast appears only when the loaded value is false, no toggle is
                // pending and the fragment is resumed. For example, after the user switches the
                // service off, togglePending is still true here, so the toast is skipped; onClick
                // has already shown its own message.
                if (this.serviceEnabled || this.togglePending) {
                    /*
                     * No need to display anything for this case
                     */
                } else if (!this.isResumed()) {
                    /*
                     * Nothing is shown while not resumed
                     */
                } else {
                    if (null != this.toast) {
                        this.toast.cancel();
                        this.toast = null;
                    }
                    this.toast = Toast.makeText(this.getActivity().getApplicationContext(),
                            R.string.home_toast_disabled,
                            Toast.LENGTH_LONG);
                    this.toast.show();
                }

                // Every load, including the first, reveals the switch that onCreate hid and
                // re-enables it after onClick disabled it.
                this.toggleSwitch.setVisibility(View.VISIBLE);
                this.toggleSwitch.setEnabled(true);
                this.toggleSwitch.setChecked(this.serviceEnabled);

                // Cleared only after the toast check above, so a load that ends a toggle does not
                // also show the disabled toast.
                this.togglePending = false;
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts invisible so it cannot be tapped before the first load; onClick unboxes
        // serviceEnabled, which stays null until onLoadFinished sets it.
        this.toggleSwitch = new Switch(this.getActivity());
        this.toggleSwitch.setOnClickListener(this);
        this.toggleSwitch.setVisibility(View.INVISIBLE);

        // Without this, onCreateOptionsMenu is not called, and that is where the switch is
        // attached to the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        this.getActivity().getActionBar().setCustomView(this.toggleSwitch,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT));
        this.getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If loader 0 already exists, for example after a configuration change, initLoader reuses
        // it and delivers its last result again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View v) {
        // The tracked value is the state being switched to: "Off" when the service is enabled now,
        // "On" when it is disabled.
        trackEventPair("Home: Toggle service", "New state", this.serviceEnabled.booleanValue() ? "Off" : "On");

        final View view = v;

        // The switch stays disabled until onLoadFinished re-enables it, so repeated taps cannot
        // start more than one toggle thread at a time.
        view.setEnabled(false);
        this.togglePending = true;

        // The toggle work runs off the main thread; naming the thread after the class makes it
        // easy to pick out in thread listings.
        new Thread(new ServiceToggleRunnable(this), HomeToggleFragment.class.getSimpleName()).start();

        if (null != this.toast) {
            this.toast.cancel();
            this.toast = null;
        }

        // The message follows the current state: disabling when the service is on now, enabling
        // when it is off.
        if (this.serviceEnabled.booleanValue()) {
            /*
             * The disabling message is not shown on Google TV devices
             */
            if (!this.getActivity().getPackageManager().hasSystemFeature("com.google.android.tv")) {
                this.toast = Toast.makeText(this.getActivity().getApplicationContext(), getText(R.string.home_toast_disabling), Toast.LENGTH_LONG);
                this.toast.show();
            }
        } else {
            this.toast = Toast.makeText(this.getActivity().getApplicationContext(), getText(R.string.home_toast_enabling), Toast.LENGTH_LONG);
            this.toast.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPause() {
        super.onPause();

        // Cancels any pending toast so that it does not linger after the fragment leaves the
        // screen.
        if (null != this.toast) {
            this.toast.cancel();
            this.toast = null;
        }
    }
}
