package com.soldevo.locale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Needs the
 * {@code android.permission.ACCESS_NETWORK_STATE} permission.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * @param context Application context.
	 * @return {@code true} if a network is connected, so that the Internet may be reached.
	 */
	public static boolean hasInternet(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager) {
			return false;
		}

		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return null != info && info.isConnected();
	}
}
