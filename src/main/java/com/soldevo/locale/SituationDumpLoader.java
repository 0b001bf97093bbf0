/*
 * Builds a plain-text report of every situation, with its condition and setting components,
 * followed by all Wi-Fi training rows, on a background thread. Both come from content provider
 * queries. The last report is cached in query. onStartLoading redelivers that cached report, and
 * it reloads only when there is no cache or the content has changed. Delivery always passes
 * through setQuery, and each lifecycle method and setQuery throw MainThreadException unless they
 * are called on the main looper.
 */
package com.soldevo.locale;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.soldevo.locale.ui.activities.WallpaperSettingActivity;

public final class SituationDumpLoader extends AsyncTaskLoader<Object>
{
    public SituationDumpLoader(final Context context)
    {
        super(context);
    }

    /**
     * Builds a string with all condition & setting info
     *
     * @return A string with all condition & setting info. Guaranteed to non-null.
     */
    private static String buildSituationDump(final Context context)
    {
        // Both report sections append into this one builder, and an empty provider yields an empty
        // string.
        final StringBuilder sb = new StringBuilder();

        final ContentResolver resolver = context.getContentResolver();

        /*
         * Get Situations
         */
        {
            Cursor c = null;
            try
            {
                // Situations are listed in ascending priority. The projection is null, so every
                // column is returned and the three needed ones are looked up by name below.
                c = resolver.query(
                        SituationUris.CONTENT_URI,
                        null,
                        null,
                        null,
                        "priority ASC");

                final int collIdIndex = c.getColumnIndexOrThrow("_id");
                final int collNameIndex = c.getColumnIndexOrThrow("name");
                final int collEnabledIndex = c.getColumnIndexOrThrow("enabled");

                // The "Situations" header is written only when at least one row exists.
                if (c.getCount() > 0)
                {
                    sb.append("Situations\n");

                    while (c.moveToNext())
                    {
                        sb.append(String.format("Name: %s\n", c.getString(collNameIndex)));
                        sb.append(String.format("Enabled: %b\n", c.getInt(collEnabledIndex) != 0));

                        Cursor componentCursor = null;
                        // Each situation runs its own component query, filtered by its _id and
                        // sorted by type, package, activity class and blurb. The cursor is closed
                        // in the finally block before the next situation is read.
                        try
                        {
                            /*
                             * Get conditions/settings for situation
                             */

                            componentCursor = resolver.query(ComponentColumns.componentsUri,
                                    null,
                                    String.format("%s = ?", "situation_id"),
                                    new String[]{Long.toString(c.getLong(collIdIndex))},
                                    String.format("%s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC, %s COLLATE LOCALIZED ASC",
                                            "type",
                                            "package",
                                            "activity_class",
                                            "blurb"
                                    ));

                            final int compTypeIndex = componentCursor.getColumnIndexOrThrow("type");
                            final int compActPackageIndex = componentCursor.getColumnIndexOrThrow("package");
                            final int compActClassIndex = componentCursor.getColumnIndexOrThrow("activity_class");
                            final int compBlurbIndex = componentCursor.getColumnIndexOrThrow("blurb");
                            // getColumnIndexOrThrow throws IllegalArgumentException if the
                            // provider lacks any of these columns, which aborts the whole dump.
                            final int compBundleIndex = componentCursor.getColumnIndexOrThrow("serialized_bundle");

                            while (componentCursor.moveToNext())
                            {
                                // Type 0 prints as "Condition" and any other value as "Setting".
                                sb.append(String.format("    Type: %s\n", componentCursor.getInt(compTypeIndex) == 0 ? "Condition" : "Setting"));
                                sb.append(String.format("    Package: %s\n", componentCursor.getString(compActPackageIndex)));
                                sb.append(String.format("    Activity: %s\n", componentCursor.getString(compActClassIndex)));
                                sb.append(String.format("    Blurb: %s\n", componentCursor.getString(compBlurbIndex)));


                                // The bundle line is left out only when the package is this app's
                                // own package and the activity is WallpaperSettingActivity. Every
                                // other component gets a "Bundle:" line.
                                if (!(context.getPackageName().equals(componentCursor.getString(compActPackageIndex)) && WallpaperSettingActivity.class.getName().equals(componentCursor.getString(compActClassIndex))))
                                {
                                    try
                                    {
                                        sb.append(String.format("    Bundle: %s\n", LocaleHelper.bundleToString(LocaleHelper.deserializeBundle(componentCursor.getBlob(compBundleIndex)))));
                                    }
                                    catch (final Exception e)
                                    {
                                        // Any failure while deserializing or formatting one bundle
                                        // is written as "Error", so the rest of the dump is still
                                        // built.
                                        sb.append("    Bundle: Error\n");
                                    }
                                }

                                // A blank line separates components inside a situation but is not
                                // added after the last one. The two newlines below then end the
                                // situation's block.
                                if (!componentCursor.isLast())
                                {
                                    sb.append('\n');
                                }
                            }

                            sb.append("\n\n");

                        }
                        finally
                        {
                            if (componentCursor != null)
                            {
                                componentCursor.close();
                            }
                        }
                    }
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        /*
         * Get Wi-Fi training data
         */
        {
            Cursor c = null;
            try
            {
                // Wi-Fi rows are sorted by MAC using the localized collation.
                c = resolver.query(
                        WifiUris.CONTENT_URI,
                        null,
                        null,
                        null,
                        String.format("%s COLLATE LOCALIZED ASC", "mac"));


                if (c.getCount() > 0)
                {
                    sb.append("Wi-Fi training data\n");
                    // These column indexes are looked up only when rows exist, unlike the
                    // situation section.
                    final int macIndex = c.getColumnIndexOrThrow("mac");
                    final int latitudeCoordinateIndex = c.getColumnIndexOrThrow("latitude");
                    final int longitudeCoordinateIndex = c.getColumnIndexOrThrow("longitude");

                    while (c.moveToNext())
                    {
                        sb.append(String.format("MAC: %s\n", c.getString(macIndex)));
                        // The coordinates are printed as whole numbers under the E6 labels.
                        sb.append(String.format("Latitude E6: %s\n", Long.toString(c.getLong(latitudeCoordinateIndex))));
                        sb.append(String.format("Longitude E6: %s\n", Long.toString(c.getLong(longitudeCoordinateIndex))));

                        if (!c.isLast())
                        {
                            sb.append('\n');
                        }
                    }
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        return sb.toString();
    }

    /**
     * The most recently loaded dump. May be null.
     */
    private String query = null;

    /**
     * Stores the result and delivers it if the loader is started.
     *
     * @param query The result to set. May be null.
     */
    private void setQuery(final String query)
    {
        // The cache and the delivery are touched only on the main thread, which is what the
        // lifecycle methods below also require.
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        this.query = query;

        // If the loader is stopped, the value is only cached; onStartLoading delivers it later.
        if (isStarted())
        {
            super.deliverResult(this.query);
        }
    }

    /*
     * Implementation of AsyncLoader
     */

    @Override
    public final void deliverResult(final Object result)
    {
        // The base class calls this with the string returned by loadInBackground, so every result
        // goes through the cache in setQuery.
        setQuery((String) result);
    }

    @Override
    public final Object loadInBackground()
    {
        return buildSituationDump(getContext());
    }

    @Override
    protected final void onStartLoading()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        /*
         * Deliver any result that is already available
         */
        if (null != query)
        {
            // A cached report is sent again right away, even if a reload follows below.
            setQuery(query);
        }

        // A reload runs when a content change was flagged while stopped or when nothing is cached
        // yet. Otherwise the cached report is kept.
        if (takeContentChanged() || null == query)
        {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }
        // Stopping cancels any load in flight but keeps the cached report.
        cancelLoad();
    }

    @Override
    protected final void onReset()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new MainThreadException();
        }

        onStopLoading();
        // Reset drops the cache, so the next start runs a fresh load.
        query = null;

        super.onReset();
    }
}
