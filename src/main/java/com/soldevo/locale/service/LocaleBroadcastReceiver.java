package com.soldevo.locale.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldevo.locale.checkin.CheckinService;
import com.soldevo.locale.SituationUris;
import com.soldevo.locale.util.FeatureChecks;

public final class LocaleBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Class name for logging.
	 */
	private static final String TAG = LocaleBroadcastReceiver.class.getSimpleName();

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// Any exception while reading the extras drops the whole broadcast before anything else
		// runs.
		try {
			final Bundle extras = intent.getExtras();

			// touching the extras forces them to be unparceled, so malformed extras are caught here
			if (null != extras) {
				extras.containsKey(null);
			}

		} catch (final Exception e) {
			return;
		}

		// Unless forced checks are allowed, both force extras are stripped, so they never reach
		// ConditionChecker.dispatch.
		if (!FeatureChecks.allowsForcedChecks()) {
			intent.removeExtra("com.soldevo.locale.intent.extra.FORCE_CONDITION_CHECK");
			intent.removeExtra(CheckinService.EXTRA_FORCE_UPDATE);
		}

		// onReceive runs on the main thread, which isRunning() requires.
		if ("com.soldevo.locale.intent.action.SAFETY_NET".equals(action)) {
			// only continue if the service is NOT running
			if (LocaleService.isRunning()) {
				return;
			}
		}

		if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			final String packageName = intent.getData().getSchemeSpecificPart();

			// This is an exact match, so only our own package name is treated as ours.
			if (!packageName.equals(context.getPackageName())) {
				// a different app was replaced, so this doesn't affect us.
				return;
			}
		}

		// enabling airplane mode is ignored; only disabling it goes on to be handled
		if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			if (intent.getBooleanExtra("state", false)) {
				return;
			}
		}

		// this is a special case where if the device is rebooted, all situations are no longer triggered
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			final ContentValues values = new ContentValues(1);
			values.put("triggered", 0);
			// The null selection resets triggered to 0 on every situation row.
			context.getContentResolver().update(SituationUris.CONTENT_URI, values, null, null);
		}

		ConditionChecker.dispatch(context, intent);
	}
}
