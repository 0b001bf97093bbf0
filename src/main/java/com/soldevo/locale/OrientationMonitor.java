package com.soldevo.locale;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;

import java.util.EnumSet;

/* package */final class OrientationMonitor implements SensorStateSource {
	/**
	 * Thread in which the {@link SensorManager} will operate.
	 */
	private final HandlerThread thread = LocaleHelper.createHandlerThread(OrientationMonitor.class.getSimpleName(),
			Process.THREAD_PRIORITY_LOWEST);

	/**
	 * Handler in which the {@link SensorManager} will operate.
	 */
	private final Handler handler = new Handler(thread.getLooper());

	/**
	 * Wakelock held briefly after the listener is registered.
	 */
	private final PowerManager.WakeLock wakeLock;

	/**
	 * System sensor manager
	 */
	private SensorManager sensorManager = null;

	/**
	 * The object that handles events from the sensor
	 */
	private final OrientationSensorListener listener;

	/**
	 * Whether this object is currently running
	 */
	private boolean running = false;

	/**
	 * Constructor.
	 * @exception IllegalArgumentException if {@code context} is {@code null}
	 *
	 * @param context Application context.
	 * @param conditions The orientations to watch for.
	 */
	public OrientationMonitor(final Context context, final EnumSet conditions) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}
		final PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				OrientationMonitor.class.getSimpleName());

		// The listener is registered on this manager in start and unregistered from it in stop.
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		this.listener = new OrientationSensorListener(context, conditions, (byte) 0);
	}

	@Override
	public final void start() {
		// Does nothing while already running. A failed start resets running, so a later start can
		// try again.
		if (!running) {
			running = true;

			try {
				// Sensor events are delivered on the lowest-priority handler thread, not on the
				// caller's thread.
				if (!sensorManager
						.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
								SensorManager.SENSOR_DELAY_NORMAL, handler)) {
					running = false;
					return;
				}

				/*
				 * Hold the wake lock for five seconds while the sensor reports.
				 */
				wakeLock.acquire(5 * 1000);
			} catch (final Exception e) {
				// Any exception from registering or from the wake lock leaves running false.
				running = false;
			}
		}
	}

	@Override
	public final void stop() {
		if (running) {
			sensorManager.unregisterListener(listener);
			running = false;
		}
		// The looper quits even if the monitor was not running, so a stopped monitor cannot be
		// started again; onRequery creates a new one.
		thread.getLooper().quit();
	}

	@Override
	public final FaceOrientation getState() {
		// Returns the listener's latest state, which is written from the handler thread.
		return listener.currentState;
	}
}
