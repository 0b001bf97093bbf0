package com.soldevo.locale.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.soldevo.locale.AnalyticsSession;
import com.soldevo.locale.AnalyticsTracker;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.DeviceIdentifiers;
import com.soldevo.locale.HashAlgorithm;
import com.soldevo.locale.HashUtils;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LooperService;
import com.soldevo.locale.ServiceEndpoints;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles collecting exceptions in the wild in order to perform triage on them.
 */
public final class ExceptionService
extends LooperService
{
    /**
     * String formatting for exception extras.
     */
    private static final String EXTRA_STRING_EXCEPTION = ExceptionService.class.getName() +
                                                            "extra.STRING_EXCEPTION"; //$NON-NLS-1$

    /**
     * String formatting for exception extras.
     */
    private static final String EXTRA_SERIALIZABLE_THROWABLE = ExceptionService.class.getName() +
                                                                        "extra.SERIALIZABLE_THROWABLE"; //$NON-NLS-1$

    /**
     * String formatting for exception extras.
     */
    private static final String EXTRA_BOOLEAN_IS_UNCAUGHT = ExceptionService.class.getName() +
                                                                        ".extra.BOOLEAN_IS_UNCAUGHT"; //$NON-NLS-1$

    /**
     * Builds a packaged message and tags it as an uncaught or caught exception. Starts the service if the context is
     * non-null.
     *
     * @param context Application context.
     * @param exception A non-null exception.
     * @param isUncaught True if this represents an uncaught exception, false if the exception was caught on purpose, like by a try-catch block.
     */
    public static void reportException(final Context context, final Throwable exception, final boolean isUncaught) {
        // The null check runs before the context check, so a null exception throws even when the
        // report would have been dropped.
        if(null == exception) {
            throw new IllegalArgumentException("exception cannot be null"); //$NON-NLS-1$
        }

        // A null context drops the report silently; nothing is queued or retried.
        if(null != context) {
            // The debug text is built here in the caller's process, before the service starts, so
            // the stack trace string reflects the caller's context.
            context.startService(new Intent(context, ExceptionService.class)
                            .putExtra(ExceptionService.EXTRA_SERIALIZABLE_THROWABLE, exception)
                            .putExtra(ExceptionService.EXTRA_STRING_EXCEPTION, buildDebugInfo(context, Log.getStackTraceString(exception)))
                            .putExtra(ExceptionService.EXTRA_BOOLEAN_IS_UNCAUGHT, isUncaught));
        }
    }

    /**
     * Builds a packaged message and tags it as not uncaught. Starts the service if the context is non-null.
     *
     * @param context Application context.
     * @param message A non-null message.
     */
    public static void reportMessage(final Context context, final String message) {
        if(null == message) {
            throw new IllegalArgumentException("message cannot be null"); //$NON-NLS-1$
        }

        // A null context drops the message silently. No throwable extra is added, so the service
        // skips analytics tracking and only posts the text.
        if(null != context) {
            context.startService(new Intent(context, ExceptionService.class)
                            .putExtra(ExceptionService.EXTRA_STRING_EXCEPTION, buildDebugInfo(context, message))
                            .putExtra(ExceptionService.EXTRA_BOOLEAN_IS_UNCAUGHT, false));
        }
    }

    /**
     * Builds a debugging message about the specified context.
     *
     * @param context A non-null context.
     * @param string Non-null string to include.
     * @return debugging information about the parameters.
     */
    public static String buildDebugInfo(final Context context, final String string) {
        if(null == string) {
            throw new IllegalArgumentException("string cannot be null"); //$NON-NLS-1$
        }

        // This stays empty if the signature lookup fails, so the report still goes out without it.
        String bingleSignatureMD5 = ""; //$NON-NLS-1$

        final Context safeContext = LocaleHelper.getAppContext(context);

        try {
            final Signature[] signatures = safeContext.getPackageManager()
                    .getPackageInfo(safeContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            // With several signatures, only the hash of the last one remains.
            for (final Signature s : signatures) {
                bingleSignatureMD5 = HashUtils.hash(s.toCharsString(), HashAlgorithm.MD5);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // ignore this error
        } catch (final Exception e) {
            // ignore any other errors, as we can still log some useful information
        }

        final String serialNumberSHA256;
        final String privateAndroidIdSHA256;

        final String serialNumber = DeviceIdentifiers.getSerialNumber();
        // A missing identifier is reported as the literal text "null" rather than a hash, so the
        // line is never blank.
        if (serialNumber == null) {
            serialNumberSHA256 = "null"; //$NON-NLS-1$
        } else {
            serialNumberSHA256 = HashUtils.hash(serialNumber, HashAlgorithm.SHA256);
        }

        final String deviceIdentifier = DeviceIdentifiers.getDeviceIdentifier(safeContext);
        if (deviceIdentifier == null) {
            privateAndroidIdSHA256 = "null"; //$NON-NLS-1$
        } else {
            privateAndroidIdSHA256 = HashUtils.hash(deviceIdentifier, HashAlgorithm.SHA256);
        }

        // Arguments are matched to labels by position only; reordering either list mislabels
        // values. Language and country are joined with no separator, for example "en" and "US"
        // give "enUS". The caller's string is always appended last.
        return String.format("Locale version: %s\n" + //$NON-NLS-1$
                "Locale signature MD5: %s\n" + //$NON-NLS-1$
                "Telephony ID SHA-256: %s\n" + //$NON-NLS-1$
                "Serial number SHA-256: %s\n" + //$NON-NLS-1$
                "Installation ID: %s\n" + //$NON-NLS-1$
                "Language: %s\n" + //$NON-NLS-1$
                "Manufacturer: %s\n" + //$NON-NLS-1$
                "Device: %s\n" + //$NON-NLS-1$
                "Model: %s\n" + //$NON-NLS-1$
                "Android Release: %s\n" + //$NON-NLS-1$
                "Android SDK: %s\n" + //$NON-NLS-1$
                "Android Build: %s\n" + //$NON-NLS-1$
                "%s", //$NON-NLS-1$
                PluginUtils.getVersionName(safeContext),
                bingleSignatureMD5,
                privateAndroidIdSHA256,
                serialNumberSHA256,
                DeviceIdentifiers.getInstallationId(safeContext),
                safeContext.getResources().getConfiguration().locale.getLanguage() +
                        safeContext.getResources().getConfiguration().locale.getCountry(),
                Build.MANUFACTURER,
                Build.DEVICE,
                Build.MODEL,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK,
                Build.VERSION.INCREMENTAL,
                string);
    }

    /**
     * Public constructor required for all services.
     */
    public ExceptionService() {
        super(ExceptionService.class.getSimpleName());
    }

    @Override
    protected final void handleIntent(final Intent intent) {

        // Thread stats tagging is only attempted on Ice Cream Sandwich or later.
        if (PluginUtils.isIceCreamSandwichOrLater()) {
            /*
             *  Tag the thread so network statistics can be collected.
             */
            TrafficStats.setThreadStatsTag(4);
            TrafficStats.incrementOperationCount(1);
        }

        // Only exception reports carry a throwable. Message reports skip analytics and go straight
        // to the throttled post below.
        if (intent.hasExtra(EXTRA_SERIALIZABLE_THROWABLE)) {
            final Throwable throwable = (Throwable) intent.getSerializableExtra(EXTRA_SERIALIZABLE_THROWABLE);

            final AnalyticsTracker analyticsTracker = new AnalyticsTracker(getApplicationContext(),
                    ServiceEndpoints.getSecondaryApiKey(getApplicationContext()));
            final Map<String, String> properties = new HashMap<String, String>();

            // A missing flag defaults to false, so the report is tracked as caught.
            if (intent.getBooleanExtra(EXTRA_BOOLEAN_IS_UNCAUGHT, false)) {

                properties.put("Class", throwable.getClass().getName()); //$NON-NLS-1$
                properties.put("Trace", Log.getStackTraceString(throwable)); //$NON-NLS-1$

                analyticsTracker.track("Uncaught exception", properties); //$NON-NLS-1$
            } else {
                properties.put("Class", throwable.getClass().getName()); //$NON-NLS-1$
                properties.put("Trace", Log.getStackTraceString(throwable)); //$NON-NLS-1$

                analyticsTracker.track("Caught exception", properties); //$NON-NLS-1$
            }

        }

        /*
         * Unless this is a debug or beta build, only do this network op if it's been at least 1 day from the last one.
         */
        if (PluginUtils.isDebugBuild(getApplicationContext()) ||
                PluginUtils.isBeta(getApplicationContext()) ||
                LocaleHelper.getPreferenceLong(getApplicationContext(), "com.soldevo.locale.preferences.installation", //$NON-NLS-1$
                        "Dw6UUYpIB4rUuCekGu2BieMhmhahDc") <= Math.max(0L, System //$NON-NLS-1$
                        .currentTimeMillis() - 86400000L)) {

            // The session is started before any network work and stopped in the finally block, so
            // it is closed on both success and failure.
            final AnalyticsSession session = new AnalyticsSession(getApplicationContext(), ExceptionService.class.getSimpleName(),
                    true);
            session.start();

            try {
                if (PluginUtils.isGingerbreadOrLater()) {
                    /*
                     * Newer platforms post with HttpURLConnection
                     */

                    final String postMessageArguments = "%s=%s&%s=%s&%s=%s"; //$NON-NLS-1$
                    // Only the two values are URL-encoded; the package name goes in as is. The
                    // body is fully built as bytes first because its length is needed before
                    // streaming starts.
                    final byte[] message = String.format(postMessageArguments,
                            "package_name", //$NON-NLS-1$
                            getPackageName(),
                            "package_version", //$NON-NLS-1$
                            URLEncoder.encode(PluginUtils.getVersionName(getApplicationContext()), "UTF-8"), //$NON-NLS-1$
                            "stacktrace", //$NON-NLS-1$
                            URLEncoder.encode(intent.getStringExtra(EXTRA_STRING_EXCEPTION), "UTF-8")) //$NON-NLS-1$
                            .getBytes("UTF-8"); //$NON-NLS-1$

                    HttpURLConnection urlConnection = null;
                    OutputStream out = null;
                    try {
                        urlConnection = (HttpURLConnection) (new URL(ServiceEndpoints.getCrashReportUrl(getApplicationContext())))
                                .openConnection();
                        urlConnection.setReadTimeout(30000);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        // The declared length must equal the number of bytes written, or the
                        // request fails.
                        urlConnection.setFixedLengthStreamingMode(message.length);

                        try {
                            out = urlConnection.getOutputStream();

                            out.write(message);
                        }
                        finally {
                            // out is still null if getOutputStream threw, so there is nothing to
                            // flush or close.
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        }

                        // Reading the response code completes the request
                        urlConnection.getResponseCode();
                    }
                    catch (final IOException e) {
                        // A failed post still counts as a report attempt
                    }
                    finally {
                        // The connection is released whether or not the post succeeded.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                } else {
                    /*
                     * Older platforms must use Apache-backed HttpClient
                     */

                    final String packageName = getApplicationContext().getPackageName();

                    // The capacity of 3 matches the three form fields added below.
                    final List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
                    pairs.add(new BasicNameValuePair("package_name", packageName)); //$NON-NLS-1$
                    pairs.add(new BasicNameValuePair("package_version", //$NON-NLS-1$
                            PluginUtils.getVersionName(getApplicationContext())));
                    pairs.add(new BasicNameValuePair("stacktrace", intent //$NON-NLS-1$
                            .getStringExtra(EXTRA_STRING_EXCEPTION)));

                    final HttpPost httpPost = new HttpPost(ServiceEndpoints.getCrashReportUrl(getApplicationContext()));
                    // UrlEncodedFormEntity encodes the pairs, so the raw values are added above.
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8")); //$NON-NLS-1$

                    final HttpClient client = new DefaultHttpClient();
                    try {
                        client.execute(httpPost);
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                }

                // The timestamp is stored only when no exception reached the outer catch. A
                // skipped write means the next report is not throttled.
                LocaleHelper.putLongPreference(getApplicationContext(), "com.soldevo.locale.preferences.installation", //$NON-NLS-1$
                        "Dw6UUYpIB4rUuCekGu2BieMhmhahDc", System.currentTimeMillis()); //$NON-NLS-1$
            }
            catch (final Exception e) {
                // Crash reporting is best effort; failures are dropped
            }
            finally {
                session.stop();
            }
        }
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Returning null means binding fails; the service can only be started.
        return null; // No binding
    }
}
