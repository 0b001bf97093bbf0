package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BatteryChargerFragment;
import com.soldevo.locale.BatteryLevelFragment;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.conditions.BatteryConditionFactory;
import com.soldevo.locale.PluginConfiguration;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.TabPagerController;

/**
 * This is the "edit" activity for the Locale condition plug-in for battery state and battery level.
 */
public final class BatteryConditionActivity extends AbstractPluginActivity {

    /**
     * Key for storing the tag of the active tab.
     */
    private static final String tabTagKey = BatteryConditionActivity.class.getName() + ".extra.STRING_TAB_TAG";

    private TabHost tabHost = null;

    /**
     * This class is responsible for switching fragments as the user clicks the tabs.
     */
    private TabPagerController tabManager = null;

    @Override
    public final void finish() {
        /*
         * Resolve the result of 'Don't Save'.
         */
        if (!dontSave) {
            // Only the visible tab's fragment is asked for a result. Its fragment must implement
            // PluginConfiguration, or this cast fails.
            final int position = tabHost.getCurrentTab();
            final PluginConfiguration configuration = (PluginConfiguration) tabManager.getFragment(position);

            final Intent intent = new Intent();

            // Ask the fragment to save an intent. If it is successful, then make this activity's result
            // be RESULT_OK.
            if (configuration.writeToIntent(intent)) {
                setResult(Activity.RESULT_OK, intent);
            }
        }

        super.finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        // This runs before any extra is read below, so later reads see only the cleaned Intent.
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_battery);

        /*
         * Setup this screen's title: the app name on Honeycomb or later, otherwise the breadcrumb title.
         */
        setTitle(PluginUtils.isHoneycombOrLater() ?
                getString(R.string.app_name) :
                LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(), getString(R.string.battery_name)));

        /*
         * Prepare the TabedView
         */
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        final ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        tabManager = new TabPagerController(this, tabHost, mViewPager);

        // TabHost.setup() must run before any tab is added when the host comes from findViewById.
        tabHost.setup();

        // battery charger tab
        tabManager.addTab(tabHost.newTabSpec(BatteryChargerFragment.class.getName()).setIndicator(getString(R.string.battery_charger_tab)),
                BatteryChargerFragment.class);

        // battery level tab
        tabManager.addTab(
                tabHost.newTabSpec(BatteryLevelFragment.class.getName()).setIndicator(getString(R.string.battery_level_tab)),
                BatteryLevelFragment.class);

        /*
         * Choose the correct tab based on the input action bundle.
         */
        if (savedInstanceState == null) {
            // The tab is chosen from the incoming bundle only on first creation.
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

            if (forwardedBundle != null) {
                final PluginComponent manager =
                        BatteryConditionFactory.getInstance(getPackageName(), BatteryConditionActivity.class.getName());

                try {
                    manager.checkBundle(forwardedBundle);
                } catch (BundleException exception) {

                    // An invalid forwarded bundle is treated as an error and stops the activity,
                    // rather than being ignored.
                    throw new IllegalArgumentException(exception);
                }

                // A missing type reads as 0. Types 0 and 1 open the level tab, 2 and 3 open the
                // charger tab, and any other value throws.
                final int type = forwardedBundle.getInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", 0);

                switch (type) {
                case 0:
                    tabHost.setCurrentTabByTag(BatteryLevelFragment.class.getName());
                    break;
                case 1:
                    tabHost.setCurrentTabByTag(BatteryLevelFragment.class.getName());
                    break;
                case 2:
                    tabHost.setCurrentTabByTag(BatteryChargerFragment.class.getName());
                    break;
                case 3:
                    tabHost.setCurrentTabByTag(BatteryChargerFragment.class.getName());
                    break;
                default:
                    throw new AssertionError();
                }
            }
        } else {
            tabHost.setCurrentTabByTag(savedInstanceState.getString(tabTagKey));
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // This stores the visible tab's tag under tabTagKey.
        outState.putString(tabTagKey, tabHost.getCurrentTabTag());
    }
}
