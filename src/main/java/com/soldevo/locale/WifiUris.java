package com.soldevo.locale;

import android.net.Uri;
import android.provider.BaseColumns;

import com.soldevo.locale.storage.provider.LocaleProvider;

/**
 * Contract for the WiFi table.
 */
public final class WifiUris implements BaseColumns {
   
   /** content:// style URI to the table. */
   public static final Uri CONTENT_URI = Uri.parse(LocaleProvider.CONTENT_URI.toString() + "/wifi");

}
