/*
 * Forwards a help request to a viewer. It reads a URL extra, logs a deprecation warning, records
 * an event when a tracker is present, opens the URL with ACTION_VIEW, and finishes on every path.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.TrackedActivity;
import com.soldevo.locale.Logger;

import java.util.HashMap;
import java.util.Map;

public final class LocaleHelpActivity extends TrackedActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra(
                "com.soldevo.locale.intent.extra.BUNDLE"));

        Logger.log("WARNING: The Intent ACTION_HELP is deprecated.  Use new Intent(Intent.ACTION_VIEW).setData(URL) instead.  Forwarding Intent to the web browser for backwards compatiblity");

        try {
            final String url = getIntent().getStringExtra(
                    "com.soldevo.locale.intent.extra.HELP_URL");

            // A missing or empty URL ends the activity without opening anything or recording an
            // event.
            if (TextUtils.isEmpty(url)) {
                finish();
                return;
            }
            {
                final Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("URL", url);
                if (null != tracker) {
                    tracker.trackEvent("Help: Launch Activity", dimensions);
                }
            }

            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
                    .parse(url)));

            finish();
        } catch (final Exception e) {
            finish();
        }
    }
}
