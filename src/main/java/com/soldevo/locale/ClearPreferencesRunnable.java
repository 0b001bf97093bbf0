package com.soldevo.locale;

import android.content.Context;

/**
 * Runnable that preloads the main and the installation preferences.
 */
final class ClearPreferencesRunnable implements Runnable {

    /**
     * {@link LocaleApplication} singleton.
     */
    private LocaleApplication application;

    /**
     * {@link Context} reference.
     */
    private final Context context;

    ClearPreferencesRunnable(final LocaleApplication application) {
        this.application = application;
        // Captured once at construction; run() uses only this context, never the application
        // field.
        this.context = application.getApplicationContext();

    }

    @Override
    public final void run() {
     
        // Main preferences are loaded before installation preferences.
        LocaleHelper.getPreferences(context, "com.soldevo.locale.preferences.main");
        LocaleHelper.getPreferences(context, "com.soldevo.locale.preferences.installation");
    }

}
