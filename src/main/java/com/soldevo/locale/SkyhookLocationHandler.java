package com.soldevo.locale;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.skyhookwireless.wps.WPS;
import com.skyhookwireless.wps.WPSAuthentication;
import com.skyhookwireless.wps.WPSStreetAddressLookup;
import com.skyhookwireless.wps.XPS;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handler that registers with Skyhook and runs XPS or WPS location requests
 * on a background thread.
 */
final class SkyhookLocationHandler extends Handler {
	/**
	 * Registers the user with Skyhook.
	 */
	static final int MESSAGE_REGISTER = 0;

	/**
	 * Stores a fix in {@link Message#obj} to deliver when the request ends.
	 */
	static final int MESSAGE_FINISH = 1;

	/**
	 * Ends the request and delivers the stored fix.
	 */
	static final int MESSAGE_DELIVER = 2;

	/**
	 * Ends a running request and delivers the stored fix.
	 */
	static final int MESSAGE_RETRY = 3;

	/**
	 * Starts a request; {@link Message#obj} is the {@link LocationCallback}.
	 */
	static final int MESSAGE_START = 10;

	/**
	 * Stops the request without delivering a fix.
	 */
	static final int MESSAGE_STOP = 11;

	/**
	 * Ends a running request after a timeout and delivers the stored fix.
	 */
	static final int MESSAGE_GPS_TIMEOUT = 12;

	/**
	 * This must be an instance of WPS or XPS from Skyhook.
	 */
	private Object service;
	
	/**
	 * Started at the start of each request.
	 */
	private SkyhookTracker locationTracker;

	/**
	 * Started and stopped with each request.
	 */
	final ConnectivityMonitor connectivityTracker;

	/**
	 * Credentials for the Skyhook service.
	 */
	private static final WPSAuthentication
	AUTHENTICATION = new WPSAuthentication("YOUR_SKYHOOK_USERNAME", "YOUR_SKYHOOK_REALM");

	/**
	 * Manager that has information about GPS service and provides callbacks.
	 */
	final LocationManager locationManager;
	/**
	 * Chooses XPS or WPS for the life of this handler. Every cast of service depends on it.
	 */
	private final boolean useXps;
	
	/**
	 * Its timeout arrives as MESSAGE_RETRY. It is started only for XPS when GPS is available.
	 */
	private final GpsFixController wifiMonitor;
	/**
	 * The last location fix returned from Skyhook. This is reset when a
	 * request starts or stops, only on the looper thread.
	 */
	private LocationFix lastLocation;
	/**
	 * Set on START and cleared by stopLocating. It is non-null only while running.
	 */
	private LocationCallback callback = null;
	/**
	 * true from START until stopLocating. While set, further STARTs are ignored.
	 */
	private boolean running = false;
	/**
	 * SystemClock.elapsedRealtime at START, used as the start time of an empty fix.
	 */
	private long startTime;
	
	private final Context context;
	
	/**
	 * The name of the provider.
	 */
	final Set<String> providerNames;
	
	/**
	 * Constructor.
	 * @param l Looper from a background thread, which this handler will run on.
	 * @param c A context, which the Application is obtained from internally.
	 * @param usexps {@code true} to use XPS; {@code false} to use WPS.
	 */
	public SkyhookLocationHandler(final Looper l, final Context c, final boolean usexps) {
		super(l);
		context = LocaleHelper.getAppContext(c);
		useXps = usexps;
		wifiMonitor = new GpsFixController(context, new SkyhookRetryListener(this));
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		connectivityTracker = new ConnectivityMonitor(context);
		final Set<String> set = new HashSet<String>();
		set.add(SkyhookLocationProvider.getServiceName(useXps));
		/*
		 * Be defensive and ensure this object is immutable.
		 */
		providerNames = Collections.unmodifiableSet(set);
	}
	
	/**
	 * @param usingSkyhook <code>true</code> to deliver the last fix, or an
	 *                               empty fix, to the callback.
	 */
	private void stopLocating(final boolean usingSkyhook) {
		// Does nothing once stopped, so repeated stop, deliver or timeout messages are harmless.
		if (running) {
			running = false;
			
			if (useXps) {
				((XPS) service).abort();
			} else {
				((WPS) service).abort();
			}
			
			connectivityTracker.stop();
			
			// Only XPS mode can have registered the GPS listener and started the monitor.
			if (useXps) {
				wifiMonitor.stop();
				locationManager.removeGpsStatusListener(gpsStatusListener);
			}
			
			// Clears pending end-of-request messages so they cannot act on the next request.
			removeMessages(MESSAGE_GPS_TIMEOUT);
			removeMessages(MESSAGE_DELIVER);
			removeMessages(MESSAGE_FINISH);
			removeMessages(MESSAGE_RETRY);
			
			// When true, the callback gets the buffered fix or, if none arrived, a fix with a null
			// location. STOP passes false and delivers nothing.
			if (usingSkyhook) {
				if (lastLocation == null) {
					callback.onLocation
							(new LocationFix(null, startTime, SystemClock
									.elapsedRealtime(), SkyhookLocationProvider
									.getServiceName(useXps), providerNames,
                                    0,
                                    0,
                                    0));
				} else {
					callback.onLocation(lastLocation);
				}
			}
			// Both are cleared after delivery, so a FINISH left over from this request is
			// discarded when the next START resets lastLocation.
			callback = null;
			lastLocation = null;
		}
	}
	
	/**
	 * Counts the GPS satellites while XPS is running.
	 */
	final GpsStatus.Listener gpsStatusListener = new GpsSatelliteListener(this);

	/**
	 * The number of satellites observed from the GPS.
	 */
	final AtomicInteger satelliteCount = new AtomicInteger(0);
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
			case MESSAGE_START: {
				final LocationCallback callbackTmp = (LocationCallback) msg.obj;
				if (!running) {
					startTime = SystemClock.elapsedRealtime();
					running = true;
					callback = callbackTmp;
					lastLocation = null;
					// Set by MESSAGE_REGISTER. Starting before registration has run would fail
					// here.
					locationTracker.start();
					satelliteCount.set(0);
					connectivityTracker.start();
					// Without XPS or usable GPS, a timer bounds the request: 10000 ms offline,
					// 20000 ms online. With GPS there is no timer, and the GpsFixController
					// timeout ends the request instead.
					if (!useXps || !SkyhookLocationProvider.isGpsAvailable(locationManager, context.getPackageManager())) {
						if (!ConnectivityChecker.hasInternet(context)) {
							sendEmptyMessageDelayed(MESSAGE_GPS_TIMEOUT,
									RETRY_OFFLINE_TIME_MILLIS);
						} else {
							sendEmptyMessageDelayed(MESSAGE_GPS_TIMEOUT,
									RETRY_ONLINE_TIME_MILLIS);
						}
					} else {
						locationManager.addGpsStatusListener(gpsStatusListener);
						wifiMonitor.start();
					}
					
					if (useXps) {
						((XPS) service).getXPSLocation(AUTHENTICATION, 1, 50, new SkyhookLocationCallback(this, context, callback, useXps));
					} else {
						((WPS) service).getPeriodicLocation(AUTHENTICATION,
								WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000L, 0,
                                new SkyhookLocationCallback(this, context, callback, useXps));
					}
				}
				break;
			}
			case MESSAGE_RETRY:
			// Retry and timeout both end a running request and deliver the buffered fix. They are
			// ignored once stopped.
			case MESSAGE_GPS_TIMEOUT: {
				if (running) {
					stopLocating(true);
				}
				break;
			}
			// Buffers the fix, replacing any earlier one, without ending the request.
			case MESSAGE_FINISH: {
				// Buffer the last result
				lastLocation = (LocationFix) msg.obj;
				break;
			}
			case MESSAGE_DELIVER: {
				stopLocating(true);
				break;
			}
			case MESSAGE_REGISTER: {
				// The debug log config is set before the Skyhook service is created.
				SkyhookLocationProvider.updateDebugLogConfig(context);
				if (useXps) {
					service = new XPS(context);
					final XPS xps = (XPS) service;
					// Registration errors stop registration, and nothing here retries it.
					xps.registerUser(AUTHENTICATION, null, new LoggingRegistrationCallback((byte) 0));
					locationTracker = new SkyhookTracker(context, xps);
				} else {
					service = new WPS(context);
					final WPS wps = (WPS) service;
					wps.registerUser(AUTHENTICATION, null, new LoggingRegistrationCallback((byte) 0));
					locationTracker = new SkyhookTracker(context, wps);
				}
				break;
			}
			case MESSAGE_STOP: {
				stopLocating(false);
				break;
			}
			// Only the constants above may be sent. Any other what throws.
			default: {
				/*
				 * Guard against statements that forgot the "break"
				 */
				throw new AssertionError("Fell through switch statement");
			}
		}
	}
	
	/**
	 * Timeouts in millis of a request that does not use GPS, without and
	 * with connectivity.
	 */
	private static final long RETRY_OFFLINE_TIME_MILLIS = 10 * 1000;
	/**
	 * 20 * 1000 = 20000 ms, twice the offline timeout.
	 */
	private static final long RETRY_ONLINE_TIME_MILLIS = 20 * 1000;
}
