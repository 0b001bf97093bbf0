/*
 * Singleton setting that sets the phone's default ringtone from a Bundle holding a ringtone URI
 * string and the ringtone's title. If the URI is null, fire clears the default. Otherwise, when a
 * config flag (default true) is on, it validates the Bundle and trusts the URI only if the
 * ringtone it resolves to still carries the stored title. If not, it falls back to
 * findRingtoneUri, which scans the ringtone list for that title. With the flag off, the URI is
 * applied whenever it resolves to a Ringtone. isSupported consults a config override, requires
 * WRITE_SETTINGS, and accepts only telephony devices or generic emulators.
 */
package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.RingtoneSettingActivity;

public final class RingtoneSetting extends AbstractSetting {
    /**
     * Created lazily by getInstance; the package name from the first call is kept.
     */
    private static RingtoneSetting instance = null;

    private RingtoneSetting(final String packageName) {
        super(packageName, RingtoneSettingActivity.class.getName());
    }

    /**
     * Finds the phone ringtone matching a specific title.
     *
     * @param context Application context.  Cannot be null.
     * @param ringtoneTitle Title to match.  Cannot be null.
     * @return URI for ringtone with matching title.  May be null if no match was found.
     */
    private static Uri findRingtoneUri(final Context context, final String ringtoneTitle) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (null == ringtoneTitle) {
            throw new IllegalArgumentException("title cannot be null");
        }

        // Declared outside the try so the finally block can reach it. It stays null if the
        // constructor throws, and the finally block checks for that.
        RingtoneManager ringtoneManager = null;
        try {
            ringtoneManager = new RingtoneManager(context);
            // Limits the list to ringtones, the same type fire sets as the default. DRM ringtones
            // are included so they can be matched too.
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            ringtoneManager.setIncludeDrm(true);

            final Cursor cursor = ringtoneManager.getCursor();

            // Rewinds before the first row so the first moveToNext lands on row 0 and every row is
            // visited.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final String cursorRingtoneName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // The first exact, case-sensitive title match wins, so a title that appears twice
                // resolves to the earlier row.
                if (ringtoneTitle.equals(cursorRingtoneName)) {
                    // The URI column string is parsed exactly as stored.
                    final String ringtoneId = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);

                    /*
                     * Parse the ringtone URI string
                     */
                    return Uri.parse(ringtoneId);
                }
            }
        } finally {
            // Runs on both the early return and the not-found path, so the cursor is closed either
            // way.
            if (null != ringtoneManager) {
                final Cursor cursor = ringtoneManager.getCursor();
                cursor.close();
            }
        }

        // Reached when no row's title equals ringtoneTitle, including when the list is empty.
        return null;
    }

    public static synchronized RingtoneSetting getInstance(final String packageName) {
        if (RingtoneSetting.instance == null) {
            RingtoneSetting.instance = new RingtoneSetting(packageName);
        }

        return RingtoneSetting.instance;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle) {
        // getString returns null both when the key is missing and when it maps to null. Either way
        // the default ringtone is cleared, and checkBundle does not run on this path.
        final String uriString = bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_URI");
        if (null == uriString) {
            /*
             * No URI: clear the default ringtone.
             */
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
        } else {
            final Uri ringtoneUri = Uri.parse(uriString);

            final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

            // Defaults to true, so title verification runs unless the configuration stores false.
            if (config.getBoolean("rgNlbOrVPO2ldZ1TOiGeR3v3z", true)) {
                try {
                    checkBundle(bundle);
                } catch (BundleException e) {
                    throw new RuntimeException(e);
                }

                // Present after checkBundle, but the value may be null. A null name makes the
                // equals call below throw NullPointerException, and the catch then applies the URI
                // directly.
                final String bundleName = bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME");
                final Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);

                if (ringtone != null) {
                    try {
                        /*
                         * Try to verify the stored ringtone by its title.
                         */
                        final String ringtoneName = ringtone.getTitle(context);

                        // A match means the URI still points at the same sound. A mismatch means
                        // it now names a different one, so the ringtone is looked up by title
                        // instead; if none matches, the default is left unchanged.
                        if (bundleName.equals(ringtoneName)) {
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                        } else {
                            final Uri backupRingtoneUri = findRingtoneUri(context, bundleName);
                            if (null != backupRingtoneUri) {
                                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, backupRingtoneUri);
                            }
                        }
                    } catch (NullPointerException e) {
                        /*
                         * Ignore any exception and set the URI directly.
                         */
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                    }

                    ringtone.getTitle(context);

                } else {
                    /*
                     * In this case, the requested URI is invalid.  Match by
                     * the ringtone title instead.
                     */
                    final Uri backupRingtoneUri = findRingtoneUri(context, bundleName);

                    // If no ringtone has that title, the default stays as it was. A null name
                    // makes findRingtoneUri throw IllegalArgumentException.
                    if (null != backupRingtoneUri) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, backupRingtoneUri);
                    }
                }
            } else /* Skip testing */
            {
                // Without verification, the URI is applied only when getRingtone resolves it;
                // otherwise nothing changes.
                final Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
                if (null != ringtone) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                }
            }
        }
    }

    /**
     * <p/>
     * Checks that the <code>bundle</code> contains exactly the ringtone URI and
     * name extras, and that both are Strings where this can be checked.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException {
        // Runs the inherited checks before the ringtone-specific ones.
        super.checkBundle(bundle);

        /*
         * There must be two items and both of type String
         */
        if (!bundle.containsKey("com.soldevo.locale.setting.ringtone.extra.STRING_URI")) {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.ringtone.extra.STRING_URI"));
        }

        if (!bundle.containsKey("com.soldevo.locale.setting.ringtone.extra.STRING_NAME")) {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.ringtone.extra.STRING_NAME"));
        }

        // Exactly the URI and name keys; any third extra is rejected.
        if (bundle.keySet().size() != 2) {
            throw new BundleException(String.format("bundle must contain 2 keys, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
        }

        /*
         * Bundle.getString(String, String) is only available on newer
         * platforms, so type-checking is only done there.
         */
        if (PluginUtils.isHoneycombMr1OrLater()) {
            // Null values are skipped, because getString(key, default) returns the default for an
            // explicit null. The "foo"/"bar" comparison would otherwise reject them.
            if (bundle.get("com.soldevo.locale.setting.ringtone.extra.STRING_URI") != null) {
                // A real String reads back the same with both defaults. Another type returns "foo"
                // and then "bar", which differ, so the bundle is rejected.
                final String uriValue = bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", "foo");
                if ((uriValue == null) || !uriValue.equals(bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", "bar"))) {
                    throw new BundleException(String.format("Extra %s is the wrong type", "com.soldevo.locale.setting.ringtone.extra.STRING_URI"));
                }
            }

            if (bundle.get("com.soldevo.locale.setting.ringtone.extra.STRING_NAME") != null) {
                // Same String check as the URI, applied to the title.
                final String nameValue = bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME", "foo");
                if ((nameValue == null) || !nameValue.equals(bundle.getString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME", "bar"))) {
                    throw new BundleException(String.format("Extra %s is the wrong type", "com.soldevo.locale.setting.ringtone.extra.STRING_NAME"));
                }
            }
        }
    }

    @Override
    public final boolean isSupported(final Context context) {
        final boolean ret;

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // A stored override wins over the permission and telephony checks.
        if (config.hasBoolean("4ZPc4nuG3JL195nWRXKiNlDAZ")) {
            ret = config.getBoolean("4ZPc4nuG3JL195nWRXKiNlDAZ", true);
        } else if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_SETTINGS, context.getPackageName())) {
            // Returns false when WRITE_SETTINGS is denied, since the ringtone is stored in system
            // settings.
            ret = false;
        } else if (PluginUtils.isGenericEmulatorDevice(context) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            /*
             * Generic emulators are treated as having telephony.
             */
            ret = super.isSupported(context);
        } else {
            // Devices without telephony that are not generic emulators are unsupported.
            ret = false;
        }

        return ret;
    }
}
