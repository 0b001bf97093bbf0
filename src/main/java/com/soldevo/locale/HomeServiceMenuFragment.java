/*
 * Drives the service enable/disable menu item on the home screen. Loader 0 reads the service state
 * from a preference, and the item stays disabled until that first result arrives. A tap disables
 * the item, sets toggling, starts a ServiceToggleRunnable on a new thread and shows a toast for
 * the expected change. The next delivered value re-enables the item with a matching title and
 * icon. The "disabled" toast appears only when the new value is off and no toggle from this
 * fragment is pending.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public final class HomeServiceMenuFragment extends TrackedFragment implements MenuItem.OnMenuItemClickListener,
        ResultCallback {

    private boolean loading = false;
    /**
     * Package-visible because ServiceToggleRunnable reads it when constructed to decide which way
     * to toggle.
     */
    boolean serviceEnabled = false;
    private MenuItem serviceMenuItem = null;
    /**
     * True from a tap until the next result; it stops the "disabled" toast from appearing for the
     * user's own toggle.
     */
    private boolean toggling = false;
    /**
     * At most one toast is kept; it is cancelled before a new one is shown and on pause.
     */
    private Toast toast = null;

    private static void setMenuItemDisabled(MenuItem menuItem) {
        menuItem.setEnabled(false);
    }

    private static void updateMenuItem(MenuItem menuItem, boolean serviceEnabled) {
        menuItem.setEnabled(true);
        if (serviceEnabled) {
            menuItem.setTitle(R.string.home_menu_disable);
            menuItem.setIcon(R.drawable.icon_stop);
        } else {
            menuItem.setTitle(R.string.home_menu_enable);
            menuItem.setIcon(R.drawable.icon_start);
        }
    }

    @Override
    public Loader createResult(int id, Bundle bundle) {
        switch (id) {
            case 0:
                return new PreferenceValueLoader(getActivity().getApplicationContext(),
                        "com.soldevo.locale.preferences.main",
                        "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1",
                        Boolean.FALSE);
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment inflates nothing, so R.id.menu_service must already be in the menu.
        serviceMenuItem = menu.findItem(R.id.menu_service);
        serviceMenuItem.setOnMenuItemClickListener(this);
        serviceMenuItem.setVisible(true);
        // The item is usable only when resumed and loaded; otherwise it stays disabled until a
        // result arrives.
        if (isResumed() && !loading) updateMenuItem(serviceMenuItem, serviceEnabled);
        else setMenuItemDisabled(serviceMenuItem);
    }

    @Override
    public void reportResult(Loader loader) {
    }

    @Override
    public void reportResultWithData(Loader loader, Object object) {
        Boolean serviceState = (Boolean) object;
        switch (loader.getId()) {
            case 0:
                loading = false;
                serviceEnabled = serviceState;
                // Example: a result of false after a tap has toggling true, so no toast; false
                // with no tap pending shows the "disabled" toast.
                if (!serviceEnabled && !toggling && isResumed()) {
                    if (null != toast) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = Toast.makeText(getActivity().getApplicationContext(),
                        R.string.home_toast_disabled, Toast.LENGTH_LONG);
                    toast.show();
                }
                if (null != serviceMenuItem) {
                    updateMenuItem(serviceMenuItem, serviceEnabled);
                }
                // Cleared after each result, so only the first value after a tap is treated as the
                // toggle's outcome.
                toggling = false;
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loading = true;
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_service:
                trackEventPair("Home: Toggle service", "New state",
                    serviceEnabled ? "Off" : "On");
                // Disabled until the next result, so further taps cannot start overlapping
                // toggles.
                setMenuItemDisabled(serviceMenuItem);
                toggling = true;
                // The runnable captures serviceEnabled now, so the thread inverts the state shown
                // at the time of the tap.
                new Thread(new ServiceToggleRunnable(this),
                    HomeServiceMenuFragment.class.getSimpleName()).start();
                if (null != toast) {
                    toast.cancel();
                    toast = null;
                }
                if (serviceEnabled) {
                    // Devices with this feature get no "disabling" toast.
                    if (!getActivity().getPackageManager().hasSystemFeature(
                            "com.google.android.tv")) {
                        toast = Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.home_toast_disabling), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.home_toast_enabling), Toast.LENGTH_LONG);
                    toast.show();
                }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != toast) {
            toast.cancel();
            toast = null;
        }
    }
}
