/*
 * Stores and reads string preferences whose saved text passes through the StringCrypter. Writes go
 * through crypter.a into one editor that is created on first use. Reads pass the stored text
 * through crypter.b. Written values sit in the public editor until something commits or applies
 * it.
 */
package com.soldevo.locale;

import android.content.SharedPreferences;

public final class EncryptedPreferences {
    private final SharedPreferences preferences;
    private final StringCrypter crypter;
    public SharedPreferences.Editor editor;

    public EncryptedPreferences(SharedPreferences preferences, StringCrypter crypter) {
        this.preferences = preferences;
        this.crypter = crypter;
        editor = null;
    }

    public final void putEncrypted(String name, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        String s = crypter.a(value);
        editor.putString(name, s);
    }

    public final String getEncrypted(String name, String defaultValue) {
        String s = preferences.getString(name, null);
        if (s != null) {
            try {
                // If crypter.b throws DecryptionException, the caller's default is returned, just
                // as when the key is absent.
                defaultValue = crypter.b(s);
            } catch (DecryptionException decryptionexception) {
                (new Object[1])[0] = name;
            }
        }
        return defaultValue;
    }
}
