package com.soldevo.locale;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: installs the app as a device does, and lets the support library's loader tasks that a test
 * started end before Robolectric resets the app for the next test; one still running then meets a package manager that
 * no longer knows the app, and the app's crash handler ends the JVM. Also the waits and reads that the tests share.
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

	/** Idles the main looper until the condition holds while other threads deliver to it; fails if it never does. */
	static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** One column of a provider's rows, in the order they were inserted. */
	static List<String> column(final ContentResolver resolver, final Uri uri, final String column) {
		final List<String> result = new ArrayList<String>();
		final Cursor c = resolver.query(uri, new String[] { column }, null, null, "_id ASC");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}

	private Background() {
	}
}
