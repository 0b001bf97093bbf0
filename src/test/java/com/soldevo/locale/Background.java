package com.soldevo.locale;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part in tests: installs the app as a device does, and lets the support library's loader tasks that a test
 * started end before Robolectric resets the app for the next test; one still running then meets a package manager that
 * no longer knows the app, and the app's crash handler ends the JVM.
 */
final class Background {

	static void settle() throws Exception {
		final Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		// Idle for 20 polls in a row: a delivered result may start the next load.
		for (int i = 0, quiet = 0; i < 500 && quiet < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = 0 == pool.getActiveCount() && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
		// The test's app is gone: its crash handler must not end the JVM for a task it left behind.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Installs the app as a device does: signed with its own certificate, which the app does not know. */
	static void install() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] { new Signature("0123456789abcdef") };
	}

	private Background() {
	}
}
