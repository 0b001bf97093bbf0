/*
 * Handles uncaught exceptions by reporting them through ExceptionService and optionally writing a
 * debug file. It then either ends the process or passes the exception to the handler that was the
 * default before. The first constructed instance captures that earlier default handler into a
 * static field shared by all instances; installing this class as the handler is left to the
 * caller. Two configuration flags choose whether the debug file is written and whether to exit or
 * delegate, and any Exception thrown along the way ends the process.
 */
package com.soldevo.locale;

import android.content.Context;
import android.util.Log;

import com.soldevo.locale.analytics.ExceptionService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Default {@link Thread.UncaughtExceptionHandler} for the app. It reports all uncaught exceptions.
 */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler
{
    /**
     * Lock for {@link #defaultHandler}
     */
    private static final Object[] LOCK = new Object[0];

    /**
     * Default handler before this class was instantiated. May be {@code null}.
     */
    private static volatile Thread.UncaughtExceptionHandler defaultHandler = null;

    /**
     * Application context.
     */
    private final Context context;

    /**
     * Constructor.
     * 
     * @param context Application context.
     */
    public UncaughtExceptionLogger(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // Kept as the application context because a default exception handler can outlive any
        // Activity.
        this.context = context.getApplicationContext();

        /*
         * Chains the exception handler, but only if it isn't chaining to an instance of this class.
         */
        synchronized (LOCK)
        {
            // Only the first capture sticks; later instances keep the handler already saved.
            if (null == defaultHandler)
            {
                final Thread.UncaughtExceptionHandler potentialDefault = Thread.getDefaultUncaughtExceptionHandler();

                // Skipping other instances of this class stops delegation from calling back into
                // this same static field and recursing forever.
                if (null != potentialDefault && !(potentialDefault instanceof UncaughtExceptionLogger))
                {
                    defaultHandler = potentialDefault;
                }
            }
        }
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        try
        {
            final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
            // Reporting happens before the optional file write and before the exit or delegation
            // below.
            ExceptionService.reportException(context, e, true);
            if (config.getBoolean("gwwkaEn7wKNWCeNf3LJvSECO1", false)) //$NON-NLS-1$
            {
                {
                    FileWriter writer = null;
                    try
                    {
                        /*
                         * Get a file to write to.
                         */
                        final File directory = new File(context.getExternalFilesDir(null), "logs"); //$NON-NLS-1$
                        final File outFile = new File(directory, String.format("exception-%s.txt", System.currentTimeMillis())); //$NON-NLS-1$

                        // mkdirs runs only when the directory is missing; if it cannot be created,
                        // no file is written.
                        if (directory.exists() || directory.mkdirs())
                        {
                            writer = new FileWriter(outFile);
                            final String stackTrace = Log.getStackTraceString(e);
                            final String debugInfo = ExceptionService.buildDebugInfo(context, stackTrace);
                            writer.append(debugInfo);
                        }
                    }
                    catch (final IOException ignored)
                    {
                        // ignored
                    }
                    finally
                    {
                        // The writer stays null if the directory was unusable or the file could
                        // not be opened.
                        if (null != writer)
                        {
                            try
                            {
                                writer.flush();
                                writer.close();
                            }
                            catch (final IOException ignored)
                            {
                                // ignored
                            }
                        }
                    }
                }
            }

            // True when unset, so by default the process exits without the earlier handler ever
            // running.
            if (config.getBoolean("WtZ5I80jUkskJx5nPFSyVx4wi", true)) //$NON-NLS-1$
            {
                System.exit(0);
            }
            else
            {
                if (null != defaultHandler)
                {
                    /*
                     * Delegates to the previous default exception handler.
                     */
                    defaultHandler.uncaughtException(t, e);
                }
                else
                {
                    /*
                     * Terminates the current process.
                     */
                    System.exit(0);
                }
            }
        }
        catch (final Exception reportingException)
        {
            // Catches Exception but not Error, so an Error thrown here propagates out of the
            // handler.
            System.exit(0);
        }
    }
}
