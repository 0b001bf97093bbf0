/*
 * Downloads the online configuration and installs it only when its version number is higher than
 * the one in the cached configuration. start sends an intent to this service, and handleIntent
 * does the work: it clears leftover temp files and calls downloadToTempFile with the endpoint URL.
 * It then loads the result as a Configuration2 and compares versions before passing the file to
 * AppContainer.installConfiguration. downloadToTempFile streams a 200 response into a temp file
 * capped at 10 KB, returns null on 304, and throws IOException on any other status. The whole run
 * sits inside an analytics session and, on Ice Cream Sandwich or later, its network traffic is
 * tagged.
 */
package com.soldevo.locale.storage.configuration;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import com.soldevo.locale.AnalyticsSession;
import com.soldevo.locale.AppContainer;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.Configuration2;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LooperService;
import com.soldevo.locale.ServiceEndpoints;
import com.soldevo.locale.analytics.ExceptionService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Service that downloads the online configuration and installs it when it is newer than the current one.
 */
public final class ConfigurationService extends LooperService
{
    /**
     * @param urlToWriteFrom An HTTP url to write the file from. Must not be null.
     * @return A File containing the contents of the file, or {@code null} if the server reported there was no new file.
     */
    private static File downloadToTempFile(final File directoryToWriteTo, final String filenamePrefix, final String urlToWriteFrom) throws IOException
    {
        // These checks throw IllegalArgumentException rather than IOException, so handleIntent's
        // network-error catch does not absorb them; they reach the outer catch and are reported.
        if (directoryToWriteTo == null)
        {
            throw new IllegalArgumentException("directoryToWriteTo cannot be null");
        }
        if (!directoryToWriteTo.isDirectory())
        {
            throw new IllegalArgumentException("directoryToWriteTo must be a directory");
        }
        if (filenamePrefix == null)
        {
            throw new IllegalArgumentException("filenamePrefix cannot be null");
        }
        if (filenamePrefix.length() == 0)
        {
            throw new IllegalArgumentException("filenamePrefix cannot be empty");
        }
        if (urlToWriteFrom == null)
        {
            throw new IllegalArgumentException("url cannot be null");
        }
        if (urlToWriteFrom.length() == 0)
        {
            throw new IllegalArgumentException("url cannot be empty");
        }

        // Declared outside both branches so the finally blocks can close whatever was opened;
        // tempFile stays null unless a 200 response arrives, which is how a null return signals
        // that there was no new file.
        InputStream inputStream = null;
        File tempFile = null;
        FileOutputStream fileOutputStream = null;

        // Picks the HTTP stack by platform level: HttpURLConnection on Gingerbread or later, the
        // Apache DefaultHttpClient otherwise. Both branches share the same status handling, size
        // cap and stream cleanup.
        if (PluginUtils.isGingerbreadOrLater())
        {
            final URL url = new URL(urlToWriteFrom);
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 30000 ms, so a stalled server ends in an
                // IOException instead of blocking this call indefinitely.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                final int responseCode = connection.getResponseCode();
                switch (responseCode)
                {
                    case HttpStatus.SC_OK:
                    {
                        // The temp file is created only after a 200 is confirmed, so a 304 or an
                        // error status leaves no file behind. A null suffix makes createTempFile
                        // use ".tmp", and the name still starts with the prefix.
                        tempFile = File.createTempFile(filenamePrefix, null, directoryToWriteTo);

                        inputStream = new BufferedInputStream(connection.getInputStream());
                        fileOutputStream = new FileOutputStream(tempFile);
                        final byte[] buffer = new byte[1024];
                        int bytesRead;
                        int totalBytesRead = 0;

                        // Each chunk is written before the total is checked. With a full 1024-byte
                        // buffer, ten reads reach exactly 10240 bytes and pass. Any 11th read,
                        // even of one byte, makes the total 10241 and aborts.
                        while (-1 != (bytesRead = inputStream.read(buffer, 0, buffer.length)))
                        {
                            fileOutputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            /*
                             * Abort if the file ends up much bigger than the config file should be.
                             */
                            if (totalBytesRead > (10 * 1024))
                            {
                                throw new IOException("File too big");
                            }
                        }

                        break;
                    }

                    // Not Modified leaves tempFile null, so the method returns null and nothing is
                    // installed.
                    case HttpStatus.SC_NOT_MODIFIED:
                    {
                        break;
                    }
                    default:
                    {
                        // Any other status, for example 404 or 500, becomes an IOException, which
                        // handleIntent ignores as a network error.
                        throw new IOException(String.format("Bad response code %d", responseCode));
                    }
                }
            }
            finally
            {
                // This finally block also runs when the size cap or a bad status throws, so the
                // connection and both streams are released on every path past the connection
                // setup.
                if (null != connection)
                {
                    connection.disconnect();
                }

                if (null != inputStream)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }
                }

                // Flush, sync and close each have their own try, so a failure in one still lets
                // the later steps run.
                if (null != fileOutputStream)
                {
                    try
                    {
                        fileOutputStream.flush();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }

                    try
                    {
                        /*
                         * Make sure the data was forced to disk before it is installed.
                         */
                        fileOutputStream.getFD().sync();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }

                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }
                }
            }
        }
        else
        {
            /*
             * On older platforms, use the Apache HTTP client.
             */
            final HttpClient client = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(urlToWriteFrom);

            try
            {
                // This branch sets no timeouts itself, unlike the HttpURLConnection branch.
                final HttpResponse response = client.execute(httpGet);
                final int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode)
                {
                    case HttpStatus.SC_OK:
                    {

                        tempFile = File.createTempFile(filenamePrefix, null, directoryToWriteTo);

                        inputStream = new BufferedInputStream(response.getEntity().getContent());
                        fileOutputStream = new FileOutputStream(tempFile);
                        final byte[] buffer = new byte[1024];
                        int bytesRead;
                        int totalBytesRead = 0;

                        while (-1 != (bytesRead = inputStream.read(buffer, 0, buffer.length)))
                        {
                            fileOutputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            /*
                             * Abort if the file ends up much bigger than the config file should be.
                             */
                            if (totalBytesRead > (10 * 1024))
                            {
                                throw new IOException("File too big");
                            }
                        }

                        break;
                    }

                    case HttpStatus.SC_NOT_MODIFIED:
                    {
                        break;
                    }
                    default:
                    {
                        throw new IOException(String.format("Bad response code %d", statusCode));
                    }
                }

            }
            finally
            {
                if (null != inputStream)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }
                }

                if (null != fileOutputStream)
                {
                    try
                    {
                        fileOutputStream.flush();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }

                    try
                    {
                        /*
                         * Make sure the data was forced to disk before it is installed.
                         */
                        fileOutputStream.getFD().sync();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }

                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (final IOException e)
                    {
                        // Ignore
                    }
                }

                // Shuts down the client's connection manager whether the request succeeded or
                // threw.
                client.getConnectionManager().shutdown();
            }
        }
        // Returns the filled temp file, or null on 304. A file left by a size-cap abort is not
        // deleted here; handleIntent's prefix cleanup removes it.
        return tempFile;
    }

    /**
     * When invoked, this service will re-fetch the online configuration.
     * 
     * @param context Application context. Must not be null.
     */
    public static void start(final Context context)
    {
        // A null context fails immediately instead of failing later inside startService.
        if (context == null)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        context.startService(new Intent(context, ConfigurationService.class));
    }

    public ConfigurationService()
    {
        super(ConfigurationService.class.getSimpleName());
    }

    /**
     * Downloads the latest configuration from the server and installs it if it is newer.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected final void handleIntent(final Intent intent)
    {
        // Thread stats tagging is only called on Ice Cream Sandwich or later, where TrafficStats
        // provides it; earlier platforms skip tagging.
        if (PluginUtils.isIceCreamSandwichOrLater())
        {
            /*
             * Tag the network traffic of this thread.
             */
            TrafficStats.setThreadStatsTag(1);
            TrafficStats.incrementOperationCount(1);
        }

        final AnalyticsSession analyticsSession = new AnalyticsSession(
                getApplicationContext(), ConfigurationService.class.getName(), false);

        try
        {
            // begin sits inside the try, so the finally block still calls end if begin or any
            // later step throws.
            analyticsSession.begin();

            final File directory = LocaleHelper.getTempDirectory(getApplicationContext());

            // Clears leftovers from earlier runs, including a partial file from a size-cap abort,
            // before a new download starts.
            LocaleHelper.deleteFilesWithPrefix(getApplicationContext(), "configuration.zip");
            try
            {
                final File downloadedFile = downloadToTempFile(directory, "configuration.zip", ServiceEndpoints.getConfigurationUrl(getApplicationContext()));

                if (null != downloadedFile)
                {
                    // Only install it if its version is greater than the current one
                    final Configuration2 configuration = Configuration2.loadFromFile(downloadedFile);
                    // The comparison is strict. A downloaded version of 6 against a current 5
                    // installs, while 5 against 5 does not. A null result from loadFromFile skips
                    // the install.
                    if (null != configuration
                            && configuration.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O") > LocaleApplication.getCache(getApplicationContext()).getConfiguration().genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O"))
                    {
                        AppContainer.installConfiguration(getApplicationContext(), downloadedFile);
                    }
                }
            }
            catch (final IOException e)
            {
                // Ignore network errors
            }

            // Runs after a successful install, after a 304, and after a swallowed IOException,
            // removing the downloaded temp file in each case.
            LocaleHelper.deleteFilesWithPrefix(getApplicationContext(), "configuration.zip");
        }
        catch (final Exception ex)
        {
            // Non-IO exceptions, including the IllegalArgumentException checks in
            // downloadToTempFile, are reported here and not rethrown. On that path the prefix
            // cleanup above is skipped.
            ExceptionService.reportException(getApplicationContext(), ex, false);
        }
        finally
        {
            // Ends the session on every path once the try has been entered, pairing the begin
            // above.
            analyticsSession.end();
        }
    }
}
