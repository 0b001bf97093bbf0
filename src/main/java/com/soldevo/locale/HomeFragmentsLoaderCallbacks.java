/*
 * Callbacks for the home activity. Loader 0 reads a boolean preference from the main preferences
 * file, and the result decides which headless fragments are added. When it is false, only
 * EulaDialogFragment is added. When it is true, the restore prompt, backup menu, service toggle,
 * update check, condition loader and check fragments are added, with some depending on the
 * platform level. Each add is skipped when a fragment with that class-name tag already exists, so
 * repeated results do not create duplicates.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocaleHomeActivity;

public final class HomeFragmentsLoaderCallbacks implements ResultCallback {

    private LocaleHomeActivity activity;

    private HomeFragmentsLoaderCallbacks(LocaleHomeActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is never read; it only gives outside code access to the private
     * constructor.
     */
    public HomeFragmentsLoaderCallbacks(LocaleHomeActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public Loader createResult(int id, Bundle bundle) {
        // Only id 0 is known; any other id throws.
        if (0 == id) {
            // reportResultWithData casts the result to Boolean, so this loader must yield one.
            return new PreferenceValueLoader(activity.getApplicationContext(),
                "com.soldevo.locale.preferences.main", "apKKqbl0TqO4wqZXq7joMoOaVPbvMS",
                Boolean.FALSE);
        }
        throw new IllegalArgumentException(String.format("Loader id %d is unknown", id));
    }

    @Override
    public void reportResult(Loader loader) {
    }

    @Override
    public void reportResultWithData(Loader loader, Object object) {
        // The value is unboxed in the test below, so a null result would throw.
        Boolean preferenceValue = (Boolean) object;
        switch (loader.getId()) {
            case 0:
                // False leads only to the EULA dialog; none of the other fragments are added until
                // a later result is true.
                if (!preferenceValue) {
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            EulaDialogFragment.class.getName())) {
                        // Loader results can arrive after state is saved, when a plain commit
                        // would throw IllegalStateException.
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new EulaDialogFragment(),
                            EulaDialogFragment.class.getName()).commitAllowingStateLoss();
                    }
                } else {
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            RestorePromptFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new RestorePromptFragment(), RestorePromptFragment.class.getName()).
                            commitAllowingStateLoss();
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            BackupMenuFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new BackupMenuFragment(), BackupMenuFragment.class.getName()).
                            commitAllowingStateLoss();
                    }
                    // Exactly one of HomeToggleFragment or HomeServiceMenuFragment is added,
                    // chosen by platform level.
                    if (PluginUtils.isIceCreamSandwichOrLater()) {
                        if (null == activity.getSupportFragmentManager().findFragmentByTag(
                                HomeToggleFragment.class.getName())) {
                            activity.getSupportFragmentManager().beginTransaction().add(
                                new HomeToggleFragment(),
                                HomeToggleFragment.class.getName()).commitAllowingStateLoss();
                        }
                    } else {
                        if (null == activity.getSupportFragmentManager().findFragmentByTag(
                                HomeServiceMenuFragment.class.getName())) {
                            activity.getSupportFragmentManager().beginTransaction().add(
                                new HomeServiceMenuFragment(),
                                HomeServiceMenuFragment.class.getName()).commitAllowingStateLoss();
                        }
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            UpdateCheckFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new UpdateCheckFragment(),
                            UpdateCheckFragment.class.getName()).commitAllowingStateLoss();
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            ConditionLoaderFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new ConditionLoaderFragment(),
                            ConditionLoaderFragment.class.getName()).commitAllowingStateLoss();
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            IntegrityCheckFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new IntegrityCheckFragment(),
                            IntegrityCheckFragment.class.getName()).commitAllowingStateLoss();
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            HookCheckFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new HookCheckFragment(),
                            HookCheckFragment.class.getName()).commitAllowingStateLoss();
                    }
                    // HookDetectionFragment is added only on Gingerbread or later; there is no
                    // fallback on older platforms.
                    if (PluginUtils.isGingerbreadOrLater()) {
                        if (null == activity.getSupportFragmentManager().findFragmentByTag(
                                HookDetectionFragment.class.getName())) {
                            activity.getSupportFragmentManager().beginTransaction().add(
                                new HookDetectionFragment(),
                                HookDetectionFragment.class.getName()).commitAllowingStateLoss();
                        }
                    }
                    if (null == activity.getSupportFragmentManager().findFragmentByTag(
                            SignatureCheckFragment.class.getName())) {
                        activity.getSupportFragmentManager().beginTransaction().add(
                            new SignatureCheckFragment(),
                            SignatureCheckFragment.class.getName()).commitAllowingStateLoss();
                    }
                }
                // Ids other than 0 are ignored here, unlike in createResult, which throws.
                break;
        }
    }
}
