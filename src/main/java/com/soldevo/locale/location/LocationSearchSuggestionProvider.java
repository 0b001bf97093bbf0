/*
 * Answers search-suggestion queries with one row per place prediction. When a centre has been
 * stored through the static setter, the lookup is biased near that centre. Until the first
 * setSearchCenter call, predictions are requested without a location, and once set, hasCenter
 * stays true because nothing here clears it. Insert, delete and update throw, so the provider only
 * serves queries.
 */
package com.soldevo.locale.location;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PlacePrediction;

import java.util.List;

/**
 * Search suggestions for the location editor: place predictions for the typed text, near the search centre the
 * map screen last set. Each suggestion carries its serialized prediction as the search's extra data, which the
 * search loader turns into place details.
 */
public final class LocationSearchSuggestionProvider extends ContentProvider {
    /**
     * Coordinates are in microdegrees and are divided by 1E6 at query time: 37422000 becomes
     * 37.422 degrees.
     */
    private static volatile int centerLatitudeE6 = 0;
    private static volatile int centerLongitudeE6 = 0;
    private static volatile boolean hasCenter = false;

    public static void setSearchCenter(final int latitudeE6, final int longitudeE6) {
        centerLatitudeE6 = latitudeE6;
        centerLongitudeE6 = longitudeE6;
        hasCenter = true;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA });
        // Prefers the first selection argument and falls back to the URI's last path segment.
        final String query = null != selectionArgs && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        // A missing or blank query returns an empty cursor that still has the expected columns. So
        // does a query equal to the bare suggestion path segment, which is what the URI ends in
        // when no text was typed.
        if (null == query || 0 == query.trim().length() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return cursor;
        }
        final Pair result = hasCenter ? LocaleHelper.autocompletePlacesNear(getContext(), query, centerLatitudeE6 / 1E6,
                centerLongitudeE6 / 1E6) : LocaleHelper.autocompletePlaces(getContext(), query);
        // A null list in the pair's first element leaves the cursor empty. The pair's second
        // element is not read here.
        if (null != result.first) {
            int id = 0;
            for (final Object o : (List) result.first) {
                final PlacePrediction prediction = (PlacePrediction) o;
                // _id counts up from 0 in prediction order. The description serves both as the
                // shown text and as the query submitted when the row is picked.
                cursor.addRow(new Object[] { id++, prediction.getDescription(), prediction.getDescription(),
                        LocaleHelper.serializeToString(prediction) });
            }
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
