package com.soldevo.locale;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Holds the app's current {@link Configuration2}, loaded on a background thread by a
 * {@link ConfigurationFileHandler} from the assets and from configuration.zip in the private files.
 */
public final class AppContainer {

	/**
	 * Guards configuration.zip between threads of this process.
	 */
	static final Object lock = new Object();

	/**
	 * Context whose resources name the certificates a configuration.zip must be signed with.
	 */
	static volatile Context signatureSource = null;

	final HandlerThread thread = LocaleHelper.createHandlerThread(ConfigurationFileHandler.class.getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);

	final Handler handler;

	/**
	 * Broadcast when a newer configuration is loaded; null in blocking mode.
	 */
	private final String changeAction;

	private final CountDownLatch loadLatch = new CountDownLatch(1);

	/**
	 * The newest configuration loaded so far; null until the first load.
	 */
	volatile Configuration2 configuration = null;

	public AppContainer(final Context context) {
		this(context, String.format("com.soldevo.locale.intent.action.CONFIGURATION_CHANGED:%d", Integer.valueOf(android.os.Process.myPid()))); //$NON-NLS-1$
	}

	/**
	 * Loads once, without watching configuration.zip or broadcasting changes.
	 */
	public AppContainer(final Context context, final byte blockingFlag) {
		this(context, (String) null);
	}

	private AppContainer(final Context context, final String changeAction) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}
		signatureSource = context.getApplicationContext();
		this.changeAction = changeAction;
		handler = new Handler(thread.getLooper(), new ConfigurationFileHandler(this, context, changeAction));
		handler.sendMessage(handler.obtainMessage(0, loadLatch));
	}

	/**
	 * Waits for the first load, then returns the current configuration.
	 */
	public Configuration2 getConfiguration() {
		if (null == configuration) {
			try {
				loadLatch.await();
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return configuration;
	}

	/**
	 * The current configuration without waiting; null if it is not loaded yet.
	 */
	public Configuration2 peek() {
		return configuration;
	}

	public String getChangeAction() {
		return changeAction;
	}

	/**
	 * Certificates (as {@link Signature#toCharsString()}) a configuration file must be signed with.
	 */
	static Set<String> getSignatures(final Context source) {
		if (null == source) {
			return new HashSet<String>();
		}
		return new HashSet<String>(Arrays.asList(source.getResources().getStringArray(R.array.config_known_signatures)));
	}

	/**
	 * True only when the zip's configuration.xml is signed by one of {@code signatures}.
	 */
	static boolean isTrustedFile(final Set<String> signatures, final File file) {
		try {
			final JarFile jar = new JarFile(file, true);
			try {
				final JarEntry entry = jar.getJarEntry("configuration.xml"); //$NON-NLS-1$
				if (null == entry) {
					return false;
				}
				// Certificates are known only once the entry was read to its end.
				final InputStream is = jar.getInputStream(entry);
				try {
					final byte[] buffer = new byte[8192];
					while (-1 != is.read(buffer)) {
						/* read to the end */
					}
				} finally {
					is.close();
				}
				final Certificate[] certificates = entry.getCertificates();
				if (null != certificates) {
					for (final Certificate certificate : certificates) {
						if (signatures.contains(new Signature(certificate.getEncoded()).toCharsString())) {
							return true;
						}
					}
				}
				return false;
			} finally {
				jar.close();
			}
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Copies {@code file} over configuration.zip; the running process's observer then reloads it.
	 */
	public static void installConfiguration(final Context context, final File file) throws IOException {
		synchronized (lock) {
			final File target = context.getFileStreamPath("configuration.zip"); //$NON-NLS-1$
			final byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			final RandomAccessFile randomAccessFile = new RandomAccessFile(target, "rwd"); //$NON-NLS-1$
			try {
				final FileLock fileLock = randomAccessFile.getChannel().lock();
				try {
					randomAccessFile.setLength(0);
					randomAccessFile.write(bytes);
				} finally {
					fileLock.release();
				}
			} finally {
				randomAccessFile.close();
			}
			target.setLastModified(System.currentTimeMillis());
		}
	}
}
