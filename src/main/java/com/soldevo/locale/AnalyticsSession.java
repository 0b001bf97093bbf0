package com.soldevo.locale;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while work runs: a wrapper of a partial {@link PowerManager.WakeLock}.
 * <p>
 * Despite its name this has nothing to do with analytics. The pairs {@link #acquire()}/
 * {@link #release()}, {@link #begin()}/{@link #end()}, {@link #open()}/{@link #close()} and
 * {@link #start()}/{@link #stop()} are the same two operations under the names their callers use.
 * Needs the {@code android.permission.WAKE_LOCK} permission.
 */
public class AnalyticsSession {
	private final PowerManager.WakeLock wakeLock;

	/**
	 * @param context Application context.
	 * @param tag Name of the wake lock, shown in the system's battery statistics.
	 * @param refCounted {@code true} if every acquire needs its own release; {@code false} if one
	 *            release ends any number of acquires.
	 */
	public AnalyticsSession(final Context context, final String tag, final boolean refCounted) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}
		if (null == tag) {
			throw new IllegalArgumentException("tag cannot be null"); //$NON-NLS-1$
		}

		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		wakeLock.setReferenceCounted(refCounted);
	}

	/**
	 * Acquires the wake lock.
	 */
	public final void acquire() {
		wakeLock.acquire();
	}

	/**
	 * Releases the wake lock. For a reference-counted lock this ends one acquire, and releasing
	 * more often than acquiring throws {@link RuntimeException}.
	 */
	public final void release() {
		wakeLock.release();
	}

	/**
	 * @return {@code true} while the wake lock is held.
	 */
	public final boolean isHeld() {
		return wakeLock.isHeld();
	}

	/**
	 * @return {@code true} if the wake lock is held, so a {@link #close()} has something to end.
	 */
	public final boolean shouldClose() {
		return wakeLock.isHeld();
	}

	/**
	 * Same as {@link #acquire()}.
	 */
	public final void begin() {
		acquire();
	}

	/**
	 * Same as {@link #release()}.
	 */
	public final void end() {
		release();
	}

	/**
	 * Same as {@link #acquire()}.
	 */
	public final void open() {
		acquire();
	}

	/**
	 * Same as {@link #release()}.
	 */
	public final void close() {
		release();
	}

	/**
	 * Same as {@link #acquire()}.
	 */
	public final void start() {
		acquire();
	}

	/**
	 * Same as {@link #release()}.
	 */
	public final void stop() {
		release();
	}
}
