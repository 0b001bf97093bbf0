/*
 * Passes WiFi scan outcomes to TrainHandler as messages: 2 with the results, or 1 on failure.
 */
package com.soldevo.locale;

import android.os.Message;

import java.util.List;

/**
 * Callback for the WifiScanner used while training a location
 */
final class TrainSearchCallback implements ScanListener {

	private TrainHandler handler;

	TrainSearchCallback(final TrainHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onScanComplete(final List results) {
		// The result list travels as the message object; TrainHandler reads it as an ArrayList.
		final Message msg = handler.obtainMessage(2, results);
		handler.sendMessage(msg);
	}

	@Override
	public void onScanFailed() {
		// Failure carries no data, so an empty message is enough.
		handler.sendEmptyMessage(1);
	}

}
