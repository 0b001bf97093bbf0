package com.soldevo.locale;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's log, written through {@link Log} under the tag {@link #TAG}.
 * <p>
 * Messages are {@link String#format(String, Object...)} patterns with their arguments. A message
 * given without arguments is written as-is. A {@link Throwable} given as the last argument has its
 * stack trace appended. Debug and verbose messages are written only in a debuggable build (known
 * once {@link #init(Context)} has run) or when the tag is made loggable, e.g.
 * {@code adb shell setprop log.tag.Locale VERBOSE}.
 */
public final class Logger {
	/**
	 * Log tag of every message.
	 */
	/* package */static final String TAG = "Locale"; //$NON-NLS-1$

	/**
	 * Whether the running build is debuggable. Set by {@link #init(Context)}.
	 */
	private static volatile boolean isDebuggable = false;

	private Logger() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}

	/**
	 * Reads from the application's flags whether debug and verbose messages are written. The
	 * {@code LocaleApplication} and the content provider call this as the process starts.
	 *
	 * @param context Application context.
	 */
	public static void init(final Context context) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}

		final ApplicationInfo info = context.getApplicationInfo();
		isDebuggable = null != info && 0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Logs a verbose message.
	 */
	public static void LOGV(final String format, final Object... args) {
		write(Log.VERBOSE, format, args);
	}

	/**
	 * Logs a debug message.
	 */
	public static void debug(final String format, final Object... args) {
		write(Log.DEBUG, format, args);
	}

	/**
	 * Logs a message of the app's general log.
	 */
	public static void log(final String format, final Object... args) {
		write(Log.INFO, format, args);
	}

	/**
	 * Logs an informational message.
	 */
	public static void info(final String format, final Object... args) {
		write(Log.INFO, format, args);
	}

	/**
	 * Logs an informational message. Same as {@link #info(String, Object...)}.
	 */
	public static void i(final String format, final Object... args) {
		write(Log.INFO, format, args);
	}

	/**
	 * Logs an informational message. Same as {@link #info(String, Object...)}.
	 */
	public static void logInfo(final String format, final Object... args) {
		write(Log.INFO, format, args);
	}

	/**
	 * Logs a warning.
	 */
	public static void warn(final String format, final Object... args) {
		write(Log.WARN, format, args);
	}

	/**
	 * Logs an error with the stack trace of {@code throwable}.
	 *
	 * @param message The message.
	 * @param throwable The cause; may be {@code null}.
	 */
	public static void logError(final String message, final Throwable throwable) {
		write(Log.ERROR, message, new Object[] { throwable });
	}

	/**
	 * @return Whether messages of {@code priority} are written.
	 */
	private static boolean isEnabled(final int priority) {
		if (priority >= Log.INFO || isDebuggable) {
			return true;
		}

		try {
			return Log.isLoggable(TAG, priority);
		} catch (final RuntimeException e) {
			// Log.isLoggable can fail outside a device (no system properties).
			return false;
		}
	}

	private static void write(final int priority, final String format, final Object[] args) {
		if (!isEnabled(priority)) {
			return;
		}

		Throwable throwable = null;
		if (null != args && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			throwable = (Throwable) args[args.length - 1];
		}

		String message = format(format, args, null != throwable);
		if (null != throwable) {
			message = message + '\n' + Log.getStackTraceString(throwable);
		}

		Log.println(priority, TAG, message);
	}

	/**
	 * @param format The pattern.
	 * @param args Its arguments; may be {@code null} or empty.
	 * @param hasThrowable Whether the last argument is a Throwable appended separately.
	 * @return The message. A pattern without conversions or one that does not fit its arguments
	 *         is written followed by the arguments, so no text is lost.
	 */
	private static String format(final String format, final Object[] args, final boolean hasThrowable) {
		final String pattern = String.valueOf(format);
		final int count = null == args ? 0 : (hasThrowable ? args.length - 1 : args.length);

		if (0 == count) {
			return pattern;
		}

		if (pattern.indexOf('%') >= 0) {
			try {
				return String.format(Locale.US, pattern, args);
			} catch (final IllegalFormatException e) {
				// Falls through to the plain form below.
			}
		}

		final StringBuilder builder = new StringBuilder(pattern);
		for (int x = 0; x < count; x++) {
			builder.append(' ').append(args[x]);
		}
		return builder.toString();
	}
}
