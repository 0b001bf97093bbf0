/*
 * Lazily builds process-wide singletons and caches the current process name, each through
 * double-checked locking on one shared lock; the PluginRegistry is built from the AppContainer.
 * onCreate logs the process name, starts a preferences thread, builds the container and sets up
 * logging. Only outside the ":error" process does it install the uncaught-exception handler and
 * build the registry.
 */
package com.soldevo.locale;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public final class LocaleApplication extends Application {

	/**
	 * An empty array serves only as the monitor that all three lazy getters share.
	 */
	private static final Object[] LOCK = new Object[0];

	/**
	 * Volatile, so a value published inside the lock is seen by threads reading it without the
	 * lock.
	 */
	private static volatile String processName = null;

	private static volatile AppContainer cache = null;

	private static volatile PluginRegistry manager = null;

	public static AppContainer getCache(final Context context) {
		
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}

		final Context applicationContext = LocaleHelper.getAppContext(context);

		AppContainer result = cache;

		if (null == result) {
			synchronized (LOCK) {
				result = cache;
				if (null == result) {
					result = new AppContainer(applicationContext);
					cache = result;
				}
			}
		}

		return result;
	}

	public static PluginRegistry getManager(final Context context) {
		
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}

		final Context applicationContext = LocaleHelper.getAppContext(context);

		PluginRegistry result = manager;

		if (null == result) {
			synchronized (LOCK) {
				result = manager;
				if (null == result) {
					// getCache takes LOCK again on the same thread; Java monitors are reentrant,
					// so this cannot deadlock.
					result = new PluginRegistry(applicationContext, getCache(applicationContext));
					manager = result;
				}
			}
		}

		return result;
	}

	public static String getProcessName(final Context context) {
		
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}

		final Context applicationContext = LocaleHelper.getAppContext(context);

		String result = processName;
		if (null == result) {
			synchronized (LOCK) {
				result = processName;
				if (null == result) {
					final ActivityManager manager = (ActivityManager) applicationContext
							.getSystemService(Context.ACTIVITY_SERVICE);

					// The last running process whose pid matches ours wins
					result = null;
					for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
						if (android.os.Process.myPid() == info.pid) {
							result = info.processName;
						}
					}

					// If no pid matched, null is stored, so the next call scans again.
					processName = result;
				}
			}
		}

		return result;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		Logger.logInfo("Starting process %s", getProcessName(getApplicationContext()));
		
		new Thread(new ClearPreferencesRunnable(this), "PreloadPreferences").start();
		
		getCache(getApplicationContext());

		Logger.init(this);

		if (!"com.soldevo.locale:error".equals(processName)) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(this));

			getManager(getApplicationContext());
		}
	}
}
