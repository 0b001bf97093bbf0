package com.soldevo.locale;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lets the support library's loader tasks that a test started end before Robolectric resets the app for the next test;
 * one still running then meets a package manager that no longer knows the app, and the app's crash handler ends the JVM.
 */
final class Background {

	static void settle() throws Exception {
		final Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		for (int i = 0; i < 500 && (0 != pool.getActiveCount() || !pool.getQueue().isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Background() {
	}
}
