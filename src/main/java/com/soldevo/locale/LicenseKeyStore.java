package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last answer of the licence check, encoded, in the installation preferences. Until a
 * first answer arrives the installation counts as licensed; a stored value that no longer decodes
 * counts as not licensed.
 */
public final class LicenseKeyStore
{
    public static final int LICENSED = 0x0100, NOT_LICENSED = 0x0231, RETRY = 0x0123;

    /** Watched by {@link PreferenceChangeListener2}, so the home screen's gate re-reads it. */
    private static final String KEY = "RSRGhtS1RtZ2Hk1RgBLcTlqYv7X4K7"; //$NON-NLS-1$

    private final SharedPreferences preferences;

    private final EncryptedPreferences store;

    public LicenseKeyStore(final Context context)
    {
        preferences = LocaleHelper.getPreferences(context, "com.soldevo.locale.preferences.installation"); //$NON-NLS-1$
        store = new EncryptedPreferences(preferences, new StringCrypter(context.getApplicationContext()));
    }

    /**
     * @return false once the licence server has refused this installation.
     */
    public boolean isInstalled()
    {
        final String fallback = Integer.toString(preferences.contains(KEY) ? NOT_LICENSED : RETRY);
        return NOT_LICENSED != Integer.parseInt(store.getEncrypted(KEY, fallback));
    }

    /**
     * Records an answer of the licence check. {@link #RETRY} (server not reached) keeps the last answer.
     */
    /* package */void processResponse(final int response)
    {
        if (RETRY != response)
        {
            store.putEncrypted(KEY, Integer.toString(response));
            LocaleHelper.applyEditor(store.editor);
        }
    }
}
