package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

final class PostalAddressConnectivityReceiver extends BroadcastReceiver {

	/**
	 * The Loader to notify if the device has connected to the internet
	 */
	private PostalAddressLoader	loader;

	/**
	 * Tracks whether the device has internet connectivity.
	 */
	private boolean				connected;

	public PostalAddressConnectivityReceiver(PostalAddressLoader loader) {
		super();
		this.loader = loader;
		// Starting state is taken when the receiver is created, so only a later change to
		// connected triggers a reload.
		if (ConnectivityChecker.hasInternet(loader.getContext())) {
			connected = true;
		} else {
			connected = false;
		}
	}// end constructor

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Don't reload the results if this receiver has been cancelled.
		 */
		if ((this != loader.connectivityReceiver)) {
			// A receiver cleared or replaced by a reset is ignored.
			return;
		}

		/*
		 * Reload the results
		 */
		boolean hasInternet = ConnectivityChecker.hasInternet(loader.getContext());
		if (!connected && hasInternet) {
			connected = true;
			if (null == loader.addresses) {
				loader.onContentChanged();
			}
		}
		connected = hasInternet;
	}// end onReceive()

}// end class
