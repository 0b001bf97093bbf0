package com.soldevo.locale;

import android.content.Context;

/**
 * Addresses of the servers the app talks to and the names of its analytics accounts.
 * <p>
 * All of them are settings in {@code res/values/config.xml}: the server addresses are a base URL
 * ({@code config_service_base_url}, pointing at this machine) followed by a path per service.
 */
public final class ServiceEndpoints {

	private ServiceEndpoints() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * @param context Application context.
	 * @return The primary analytics account, used by screens and the E.T. check-in.
	 */
	public static String getApiKey(final Context context) {
		return getSetting(context, R.string.config_analytics_api_key);
	}

	/**
	 * @param context Application context.
	 * @return The secondary analytics account, used for errors, plug-in problems and referrers.
	 */
	public static String getSecondaryApiKey(final Context context) {
		return getSetting(context, R.string.config_analytics_secondary_api_key);
	}

	/**
	 * @param context Application context.
	 * @return The key bound to the app's signature that the map views are created with.
	 */
	public static String getSignatureKey(final Context context) {
		return getSetting(context, R.string.config_maps_api_key);
	}

	/**
	 * @param context Application context.
	 * @return URL of the configuration download.
	 */
	public static String getConfigurationUrl(final Context context) {
		return getUrl(context, R.string.config_service_path_configuration);
	}

	/**
	 * @param context Application context.
	 * @return URL that crash and message reports are posted to.
	 */
	public static String getCrashReportUrl(final Context context) {
		return getUrl(context, R.string.config_service_path_crash_report);
	}

	/**
	 * @param context Application context.
	 * @return Base URL of the help pages; a page name is appended to it.
	 */
	public static String getHelpUrl(final Context context) {
		return getUrl(context, R.string.config_service_path_help);
	}

	/**
	 * @param context Application context.
	 * @return URL that support requests are posted to.
	 */
	public static String getSupportRequestUrl(final Context context) {
		return getUrl(context, R.string.config_service_path_support_request);
	}

	/**
	 * @param context Application context.
	 * @return Base URL of the Places web service; "/autocomplete/json?..." and the like are appended.
	 */
	public static String getPlacesUrl(final Context context) {
		return getSetting(context, R.string.config_places_base_url);
	}

	/**
	 * @return The server's base URL followed by the path in {@code pathResId}.
	 */
	private static String getUrl(final Context context, final int pathResId) {
		return getSetting(context, R.string.config_service_base_url) + getSetting(context, pathResId);
	}

	private static String getSetting(final Context context, final int resId) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		return context.getString(resId);
	}
}
