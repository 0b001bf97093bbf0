package com.soldevo.locale;

import android.content.Context;

/**
 * Brings the Skyhook debug log setting up to date when the location providers are built.
 */
final class LocationInitializer {
    LocationInitializer(final Context context) {
        SkyhookLocationProvider.updateDebugLogConfig(context);
    }
}
