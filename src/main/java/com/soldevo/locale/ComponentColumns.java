package com.soldevo.locale;

import android.net.Uri;
import android.provider.BaseColumns;

import com.soldevo.locale.storage.provider.LocaleProvider;

/**
 * Inherits the BaseColumns _ID and _COUNT column names for rows under componentsUri.
 */
public final class ComponentColumns implements BaseColumns {

    /**
     * Uri of the components path under the provider's content Uri.
     */
    public static final Uri componentsUri = Uri.parse(LocaleProvider.CONTENT_URI.toString()
            + "/components");

}
