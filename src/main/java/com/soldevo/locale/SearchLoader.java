package com.soldevo.locale;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

/**
 * Loads place search results, either from a serialized prediction or from a
 * text query around a location.
 */
public final class SearchLoader extends AsyncTaskLoader<Object>
{
	/**
	 * String. The search query.
	 */
	public static final String EXTRA_SEARCH_QUERY = SearchLoader.class.getName() + ".arg.STRING_SEARCH_QUERY"; //$NON-NLS-1$

	/**
	 * String. The extra query.
	 */
	public static final String EXTRA_QUERY_TEXT = SearchLoader.class.getName() + ".arg.STRING_EXTRA_QUERY"; //$NON-NLS-1$

	/**
	 * Integer. The latitude value in microdegrees (degrees * 1E6).
	 */
	public static final String EXTRA_LATITUDE_E6 = SearchLoader.class.getName() + ".arg.INT_LATITUDE_E6"; //$NON-NLS-1$

	/**
	 * Integer. The longitude value in microdegrees (degrees * 1E6).
	 */
	public static final String EXTRA_LONGITUDE_E6 = SearchLoader.class.getName() + ".arg.INT_LONGITUDE_E6"; //$NON-NLS-1$

	/**
	 * Integer. The search radius.
	 */
	public static final String EXTRA_RADIUS = SearchLoader.class.getName() + ".arg.INT_RADIUS"; //$NON-NLS-1$

	/*
	 * In microdegrees
	 */
	private final int				latitudeE6;
	/*
	 * In microdegrees
	 */
	private final int				longitudeE6;
	/**
	 * Passed unchanged to LocaleHelper.searchPlaces.
	 */
	private final int				radius;

	private final String			query;
	private final String			serializedQuery;

	/**
	 * @param query
	 *            A text description of the place; used when serializedQuery is empty.
	 * @param serializedQuery
	 *            Can be null. A serialized place prediction; takes precedence over query.
	 * @param latitudeE6
	 *            The search latitude in microdegrees.
	 * @param longitudeE6
	 *            The search longitude in microdegrees.
	 * @param radius
	 *            The search radius.
	 */
	public SearchLoader(final Context context, final String query, final String serializedQuery,
			final int latitudeE6, final int longitudeE6, final int radius)
	{
		super(context);

		this.query = query;

		this.serializedQuery = serializedQuery;

		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
		this.radius = radius;
	}

	/*
	 * Holds on to a copy of the result and ships it out if started
	 */
	private PlaceSearchResult	result = null;

	/**
	 * Main thread only. The result is cached even while stopped so onStartLoading can hand it
	 * back. It is delivered only while started.
	 */
	private void setResult(final PlaceSearchResult result)
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		this.result = result;

		if (isStarted())
		{
			/*
			 * super is AsyncLoader... not this
			 */
			super.deliverResult(this.result);
		}
	}

	@Override
	public final void deliverResult(final Object data)
	{
		setResult((PlaceSearchResult) data);
	}

	private PlaceSearchResult queryPlaces()
	{
		final PlaceSearchResult result;
		
		// A non-empty serialized prediction wins, and query, coordinates and radius are then
		// ignored. Null and empty both fall through to the text search.
		if (!TextUtils.isEmpty(serializedQuery))
		{
			final PlacePrediction placePrediction;
			try
			{
				placePrediction = (PlacePrediction) LocaleHelper.deserializeObject(serializedQuery, PlacePrediction.class);
			}
			catch (final ClassNotFoundException e)
			{
				// A failed deserialization surfaces as an unchecked exception on the loading
				// thread instead of a null result.
				throw new RuntimeException(String.format("Failed to deserialize %s", serializedQuery), e); //$NON-NLS-1$
			}

			result = LocaleHelper.getPlaceDetails(getContext(), placePrediction);
		}
		
		else
		{
			// Microdegrees to degrees, e.g. 37422000 / 1E6 = 37.422. The double literal keeps the
			// fraction, where integer division would give 37.
			result = LocaleHelper.searchPlaces(getContext(), query, latitudeE6 / 1E6, longitudeE6 / 1E6, radius);
		}
		
		return result;
	}

	@Override
	public final Object loadInBackground()
	{
		return queryPlaces();
	}

	@Override
	protected final void onStartLoading()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		/*
		 * Hand back previous result if it exists
		 */
		if (result != null)
		{
			setResult(result);
		}

		/*
		 * Start if the content changed or there is no data
		 */
		if (takeContentChanged() || result == null)
		{
			// No receiver is registered here, so a reload comes only from a content change or a
			// missing result.
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		cancelLoad();
	}

	@Override
	protected final void onReset()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		onStopLoading();

		// After reset the next start runs the query again.
		result = null;

		super.onReset();
	}
}
