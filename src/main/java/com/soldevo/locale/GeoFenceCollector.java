/*
 * Queues the geofence events WPS reports and asks the situation service for an update, so that the
 * location plugin can apply them later. The callback thread adds events and drainFences hands them
 * over in batches. Both sides use the same lock, so each event lands in exactly one batch.
 */
package com.soldevo.locale;

import android.content.Context;

import com.skyhookwireless.wps.GeoFenceCallback;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSGeoFence;
import com.skyhookwireless.wps.WPSLocation;
import com.soldevo.locale.service.SituationService;

import java.util.LinkedList;
import java.util.List;

final class GeoFenceCollector implements GeoFenceCallback {
	private final LinkedList pendingFences = new LinkedList();
	private final Context context;

	public GeoFenceCollector(final Context context) {
		this.context = context;
	}

	/**
	 * Copies the queue and then clears it in the finally block, both while the lock is held. A
	 * fence that arrives meanwhile waits for the next call, and an empty queue gives an empty
	 * list.
	 */
	public final List drainFences() {
		synchronized(pendingFences) {
			try {
				return new LinkedList(pendingFences);
			} finally {
				pendingFences.clear();
			}
		}
	}

	@Override
	public final WPSContinuation handleGeoFence(final WPSGeoFence fence, final WPSLocation location) {
		switch(fence.getType()) {
		case WPS_GEOFENCE_ENTER: {
			final Object[] enterArgs = new Object[] { fence, location };
			break;
		}
		case WPS_GEOFENCE_LEAVE: {
			final Object[] leaveArgs = new Object[] { fence, location };
			break;
		}
		default:
			break; // Don't care
		}
		// Fences of every type are queued, even those the switch ignores.
		synchronized(pendingFences) {
			pendingFences.add(fence);
		}
		// A null intent wakes the service without the force-location extra.
		SituationService.sendUpdateBroadcast(context, null, false);
		return WPSContinuation.WPS_CONTINUE;
	}
}
