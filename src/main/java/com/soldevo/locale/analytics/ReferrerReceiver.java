/*
 * Listens for the Play Store install-referrer broadcast and, when it carries a referrer string,
 * sends that string as a single analytics event through a tracker built with the secondary API
 * key.
 */
package com.soldevo.locale.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.AnalyticsTracker;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.ServiceEndpoints;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the market referrer code of how people discover {@code Locale} in analytics.
 */
public final class ReferrerReceiver
extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        LocaleHelper.clearCorruptExtras(intent);

        // The literal is on the left, so a broadcast with a null action yields false here instead
        // of throwing.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) { //$NON-NLS-1$
            final String referrer = intent.getStringExtra("referrer"); //$NON-NLS-1$
            // Broadcasts without a referrer extra are ignored, and no tracker is created for them.
            if (null != referrer) {
                PluginUtils.checkNotMonkey(context);

                final AnalyticsTracker analyticsTracker = new AnalyticsTracker(context,
                        ServiceEndpoints.getSecondaryApiKey(context));

                final Map<String, String> properties = new HashMap<String, String>();
                // The referrer is sent exactly as received, with no parsing or decoding.
                properties.put("Referrer", referrer); //$NON-NLS-1$
                analyticsTracker.track("Android Market Referrer", properties); //$NON-NLS-1$
            }
        }
    }
}
