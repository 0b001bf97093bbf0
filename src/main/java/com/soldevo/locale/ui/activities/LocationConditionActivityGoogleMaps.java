/*
 * Lets the user edit a location condition on a map or in a list, and returns the chosen place to
 * the caller as a result. The location model comes from saved state, or else from the launching
 * Intent's bundle. On first creation the activity adds headless provider, tethering, connectivity
 * and airplane-mode fragments, and it starts loaders for the current location, reverse geocoding,
 * saved locations and place search. Each loader callback is built with this activity and can reach
 * the shared model through getState or getModel. finish() turns the model's primary location back
 * into the blurb and bundle extras.
 */
package com.soldevo.locale.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TabHost;

import com.soldevo.locale.AirplaneModeFragment;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.ConnectivityFragment;
import com.soldevo.locale.CoordinateValidator;
import com.soldevo.locale.EditLocationMapFragment;
import com.soldevo.locale.FragmentTabChangeListener;
import com.soldevo.locale.GeocodeLoaderCallbacks;
import com.soldevo.locale.GoogleMapsSearchLoaderCallbacks;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LocationLoader;
import com.soldevo.locale.LocationCondition;
import com.soldevo.locale.LocationItem;
import com.soldevo.locale.LocationListFragment;
import com.soldevo.locale.LocationListLoaderCallbacks;
import com.soldevo.locale.LocationLoaderCallbacks;
import com.soldevo.locale.LocationProviderFragment;
import com.soldevo.locale.ObservableUiModel;
import com.soldevo.locale.SearchLoader;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.StateHolder;
import com.soldevo.locale.TetheringFragment;
import com.soldevo.locale.TrackedListActivity;
import com.soldevo.locale.UiLocation;
import com.soldevo.locale.location.LocationSearchSuggestionProvider;

public final class LocationConditionActivityGoogleMaps extends
	TrackedListActivity implements StateHolder {

	/**
	 * Bundle key under which onSaveInstanceState stores the whole model and onCreate reads it
	 * back. The class-name prefix keeps it apart from other keys in the same Bundle.
	 */
	private static final String	SERIALIZABLE_LOCATION_MODEL_KEY	= LocationConditionActivityGoogleMaps.class
																		.getName()
																		+ ".extra.SERIALIZABLE_LOCATION_MODEL";

	/**
	 * {@code Bundle} key containing the {@code String} tag of the of the
	 * {@code TabHost} tab that should be "current". This is used with
	 * {@link #onSaveInstanceState(Bundle)}.
	 */
	private static final String	SELECTED_TAB_TAG_KEY			= LocationConditionActivityGoogleMaps.class
																		.getName()
																		+ ".extra.STRING_SELECTED_TAB_TAG";

	/**
	 * State object. This will be retrieved from the {@code Bundle} in
	 * onCreate(Bundle). However, the initial value will be obtained from the
	 * {@code Intent}.
	 */
	private ObservableUiModel	model							= null;

	/**
	 * Set when the user chose not to save; {@link #finish()} then sets no
	 * result.
	 */
	private boolean				dontSave						= false;

	/**
	 * Assigned only in onCreateOptionsMenu on Honeycomb or later; onNewIntent and
	 * onSearchRequested dereference it only on those versions.
	 */
	private MenuItem			searchItem						= null;

	@Override
	public final ObservableUiModel getState() {
		return model;
	}
	
	/**
	 * Reverse-geocodes the given position under loader id 3. restartLoader drops any loader
	 * already running with that id, so a newer request replaces an older one instead of reusing
	 * its result.
	 */
	public final void loadCoordinates(final int latE6, final int lngE6) {
		final Bundle b = new Bundle();
		b.putInt(LocationLoader.EXTRA_LATITUDE_E6, latE6);
		b.putInt(LocationLoader.EXTRA_LONGITUDE_E6, lngE6);
		getSupportLoaderManager().restartLoader(3,
			b, new GeocodeLoaderCallbacks(this, (byte) 0));
	}
	
	/**
	 * A result is set only when dontSave is false and a primary location exists. Otherwise the
	 * caller receives the activity's default result, RESULT_CANCELED unless something set another.
	 */
	@Override
	public final void finish() {
		final UiLocation data = model.getPrimary();
		
		if (!dontSave) {
			//Ensures we have a valid Intent if we can save it
			if(data != null)
			{
				final Intent resultIntent = new Intent();
				// Without a title, the blurb falls back to degrees: a latitudeE6 of 47123456
				// becomes 47.123456 after division by 1E6.
				final String blurb = (data.title == null ? getString(
					R.string.location_coordinate, (double) data.latitudeE6 / 1E6,
					(double) data.longitudeE6 / 1E6) : data.title);
				resultIntent.putExtra(
					"com.soldevo.locale.intent.extra.BLURB",
					blurb);

				// The three int keys match the ones onCreate reads from the forwarded bundle, so
				// reopening the editor with this result restores the same position and radius.
				final Bundle resultBundle = new Bundle();
				resultBundle.putInt(
					"com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6",
					data.latitudeE6);
				resultBundle.putInt(
					"com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6",
					data.longitudeE6);
				resultBundle.putInt(
					"com.soldevo.locale.condition.location.extra.INT_RADIUS",
					data.radiusMeters);

				resultIntent.putExtra(
					"com.soldevo.locale.intent.extra.BUNDLE",
					resultBundle);

				setResult(RESULT_OK, resultIntent);
			}
		}

		super.finish();
	}

	public final boolean isRouteDisplayed() {
		return false;
	}

	public static ObservableUiModel getModel(LocationConditionActivityGoogleMaps act) {
		return act.model;
	}

	public static MenuItem getSearchItem(LocationConditionActivityGoogleMaps act) {
		return act.searchItem;
	}

	protected final boolean isLocationDisplayed() {
		return true;
	}

	@Override
	protected final void onCreate(Bundle icicle) {
		PluginUtils.isDebugBuild(getApplicationContext());

		super.onCreate(icicle);

		// Corrupt extras are stripped before any of them are read below.
		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper
				.clearCorruptBundle(getIntent().getBundleExtra(
						"com.soldevo.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.activity_edit_location_google_maps);

		if (PluginUtils.isHoneycombOrLater()) {
			setTitle(getString(R.string.app_name));
		} else {
			setTitle(LocaleHelper.getBreadcrumbTitle(
					getApplicationContext(), getIntent(),
					getString(R.string.location_name)));
		}

		/*
		 * Set model, either from savedInstanceState, else fresh instance
		 */
		if (icicle != null) {
			// On recreation the serialized model replaces the Intent-derived state, so the
			// forwarded bundle is not re-read and in-progress edits survive.
			model = (ObservableUiModel) icicle
					.getSerializable(SERIALIZABLE_LOCATION_MODEL_KEY);
		} else {
			model = new ObservableUiModel();

			// LOCALE
			final Bundle forwardedBundle = getIntent().getBundleExtra(
					"com.soldevo.locale.intent.extra.BUNDLE");

			if (forwardedBundle != null) {
				final LocationCondition condition = LocationCondition
						.getInstance(getPackageName());
				try {
					// A bundle that fails validation aborts creation with an unchecked exception
					// instead of showing partial data.
					condition.checkBundle(forwardedBundle);
				} catch (BundleException e) {
					throw new RuntimeException(e);
				}

				model.setSecondary(new UiLocation(getIntent().getStringExtra(
						"com.soldevo.locale.intent.extra.BLURB"),
						forwardedBundle
								.getInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6"),
						forwardedBundle
								.getInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6"),
						forwardedBundle
								.getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS"),
						forwardedBundle
								.getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS")));

				// Sets the model to have a location (or not) as needed
				model.setPrimary(model.getSecondary());
				
				// When the stored title is only a coordinate string, the forwarded position is
				// reverse-geocoded under loader id 6 to obtain a readable name.
				if (CoordinateValidator.isCoordinate(model.getSecondary().title)) {
					final Bundle b = new Bundle();
					b.putInt(LocationLoader.EXTRA_LATITUDE_E6, model.getSecondary().latitudeE6);
					b.putInt(LocationLoader.EXTRA_LONGITUDE_E6, model.getSecondary().longitudeE6);
					getSupportLoaderManager().restartLoader(6,
						b, new GeocodeLoaderCallbacks(this, (byte) 0));
				}
			}

			/*
			 * Add the headless fragments
			 */
			getSupportFragmentManager().beginTransaction()
					.add(new LocationProviderFragment(),
							LocationProviderFragment.class.getName())
					.add(new TetheringFragment(),
							TetheringFragment.class.getName()).add(
							new ConnectivityFragment(),
							ConnectivityFragment.class.getName())
					.add(new AirplaneModeFragment(),
							AirplaneModeFragment.class.getName()).commit();
		} // End of savedState

		/*
		 * Add the tabs
		 */
		final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		// setup() must run on the TabHost before the listener adds any tab.
		final FragmentTabChangeListener tabListener = new FragmentTabChangeListener(this, mTabHost);
		mTabHost.setup();
		
		// On Ice Cream Sandwich or later, the list tab is added ahead of the map tab. Older
		// versions hide the tab strip so only the map is shown.
		if (PluginUtils.isIceCreamSandwichOrLater()) {
			tabListener.addTab(mTabHost.newTabSpec(
				LocationListFragment.class.getName()).setIndicator(
					getString(R.string.location_tab_list)),
				LocationListFragment.class);
		} else {
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
			mTabHost.setCurrentTabByTag(EditLocationMapFragment.class
					.getName()); // Forces map view
		}
		tabListener.addTab(mTabHost.newTabSpec(
			EditLocationMapFragment.class.getName()).setIndicator(
				getString(R.string.location_tab_map)),
			EditLocationMapFragment.class);

		// Reselects the tab tag recorded by onSaveInstanceState.
		if (icicle != null) {
			mTabHost.setCurrentTabByTag(icicle
					.getString(SELECTED_TAB_TAG_KEY));
		}

		// With no tertiary location, the location loader (id 1) starts. With an untitled one, its
		// position is geocoded under id 2. initLoader reconnects to an existing loader of the same
		// id after recreation rather than starting over.
		if(model.getTertiary() == null) {
			getSupportLoaderManager().initLoader(1,
				null, new LocationLoaderCallbacks(this, (byte) 0));
		} else if (model.getTertiary() != null && model.getTertiary().title == null) {
			final Bundle b = new Bundle();
			b.putInt(LocationLoader.EXTRA_LATITUDE_E6, model.getTertiary().latitudeE6);
			b.putInt(LocationLoader.EXTRA_LONGITUDE_E6, model.getTertiary().longitudeE6);
			getSupportLoaderManager().initLoader(2,
				b, new GeocodeLoaderCallbacks(this, (byte) 0));
		}

		/*
		 * Load saved locations
		 */
		if (model.getList() == null
				&& PluginUtils.isIceCreamSandwichOrLater()
				&& getPackageManager().checkPermission("android.permission.READ_PROFILE", 
						getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// Saved locations load only when the model has no list yet, on Ice Cream Sandwich or
			// later, and only if READ_PROFILE is granted.
			getSupportLoaderManager().initLoader(
					4, null, 
					new LocationListLoaderCallbacks(this, (byte) 0));
		}
	} // End of onCreate(Bundle)

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.location_condition, menu);

		// The train item is removed on devices without Wi-Fi, except the generic emulator, which
		// keeps it.
		if (!PluginUtils.isGenericEmulatorDevice(getApplicationContext())
				&& !getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_WIFI)) {
			menu.removeItem(R.id.menu_location_train);
		}

		// On Honeycomb or later the breadcrumb moves into the action bar subtitle, while the title
		// was set to the app name in onCreate.
		if (PluginUtils.isHoneycombOrLater()) {
			getActionBar().setSubtitle(
					LocaleHelper.getBreadcrumbTitle(
							getApplicationContext(), getIntent(),
							getString(R.string.location_name)));

			if (PluginUtils.isIceCreamSandwichOrLater()) {
				getActionBar().setIcon(R.drawable.ic_launcher);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				getActionBar().setDisplayUseLogoEnabled(true);
			}

			// Get the SearchView and set the searchable configuration
			searchItem = menu.findItem(R.id.menu_search);
			final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView) searchItem
					.getActionView();
			// Binds the SearchView to the searchable configuration registered for this activity's
			// component.
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setQueryHint(getString(R.string.location_search_hint));
		}

		return true;
	}

	@Override
	public final boolean onMenuItemSelected(final int featureId,
			final android.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_location_train: {
			final Intent btIntent = new Intent(getApplicationContext(),
					LocationTrainActivity.class);
			// Passes the visible breadcrumb, the subtitle on Honeycomb or later and the title
			// otherwise, on to the training screen.
			btIntent.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB",
					(PluginUtils.isHoneycombOrLater() ? 
							getActionBar().getSubtitle() : getTitle()));

			startActivity(btIntent);
			return true;
		}

		case R.id.soldevo_locale_menu_dontsave: {
			// There is no break, so control falls into the default case and LocaleHelper still
			// handles the item. finish() then skips the result.
			dontSave = true;
		}
		default: {
			return LocaleHelper.handleMenuItem(this, item);
		}
		case R.id.menu_search : {
			// Search suggestions are centered on the tertiary location when one is known. Only
			// pre-Honeycomb devices start search here; newer ones rely on the action view.
			if(model.getTertiary() != null) {
				LocationSearchSuggestionProvider.setSearchCenter(
						model.getTertiary().latitudeE6,
						model.getTertiary().longitudeE6);
			}
			
			if (!PluginUtils.isHoneycombOrLater()) {
				onSearchRequested();	
			}

			return true;
		}
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Retrieve requested places only if an actual search request
		if (Intent.ACTION_SEARCH.equals(intent.getAction())
				|| Intent.ACTION_VIEW.equals(intent.getAction())) {
			// An Intent whose extras were corrupt triggers no search.
			if ( LocaleHelper.clearCorruptExtras(intent) ) {
				return; // Do nothing
			}

			// Get the intent, verify the action and get the query
			final String locQuery = intent
					.getStringExtra(SearchManager.QUERY);
			final String userQuery = intent
					.getStringExtra(SearchManager.USER_QUERY);
			final String suggestQuery = intent
					.getStringExtra(SearchManager.EXTRA_DATA_KEY);

			// The search center falls back from the tertiary location to the primary one, then to
			// 0,0 when neither exists.
			int latE6 = 0;
			int lngE6 = 0;
			
			if(model.getTertiary() != null) {
				latE6 = model.getTertiary().latitudeE6;
				lngE6 = model.getTertiary().longitudeE6;
			} else if (model.getPrimary() != null){
				latE6 = model.getPrimary().latitudeE6;
				lngE6 = model.getPrimary().longitudeE6;
			}

			final Bundle b = new Bundle();
			b.putString(SearchLoader.EXTRA_SEARCH_QUERY, locQuery);
			b.putString(SearchLoader.EXTRA_QUERY_TEXT, suggestQuery);
			b.putInt(SearchLoader.EXTRA_LATITUDE_E6, latE6);
			b.putInt(SearchLoader.EXTRA_LONGITUDE_E6, lngE6);
			b.putInt(SearchLoader.EXTRA_RADIUS, 2000);
			// Search runs under loader id 5 with a radius of 2000 around the center. restartLoader
			// discards the results of any earlier query.
			getSupportLoaderManager().restartLoader(
					5,
					b,
					new GoogleMapsSearchLoaderCallbacks(this, (byte) 0));

			if (PluginUtils.isHoneycombOrLater()) {
				// Focus is dropped from the action view once the query is handed to the loader.
				searchItem.getActionView().clearFocus();
			}
		}
	}

	@Override
	protected final void onPause() {
		PluginUtils.isDebugBuild(getApplicationContext());

		super.onPause();

		PluginUtils.isDebugBuild(getApplicationContext());
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		/*
		 * Saves model
		 */
		super.onSaveInstanceState(outState);

		// Paired with the read in onCreate, so the model must survive Java serialization.
		outState.putSerializable(SERIALIZABLE_LOCATION_MODEL_KEY, model);

		/*
		 * Tab that is currently visible
		 */
		outState.putString(SELECTED_TAB_TAG_KEY,
				((TabHost) findViewById(android.R.id.tabhost))
						.getCurrentTabTag());
	}

	@Override
	public final boolean onSearchRequested() {
		if (PluginUtils.isHoneycombOrLater()) {
			// The older path needs the map fragment; before Ice Cream Sandwich the tabs are hidden
			// and the map is forced.
			searchItem.expandActionView();
		} else {
			EditLocationMapFragment mapFragment = ((EditLocationMapFragment) getSupportFragmentManager().findFragmentByTag(EditLocationMapFragment.class.getName()));
			
			// User hit search from markerOverlay
			final LocationItem searchFocus = (LocationItem) mapFragment.pinOverlay.getFocus();
			// A focused pin takes priority over the map center as the suggestion center.
			if (searchFocus != null) {
				LocationSearchSuggestionProvider.setSearchCenter(searchFocus
					.getPoint().getLatitudeE6(), searchFocus
					.getPoint().getLongitudeE6());
			} else {
				LocationSearchSuggestionProvider.setSearchCenter(
					mapFragment.mapView.getMapCenter()
							.getLatitudeE6(),
					mapFragment.mapView.getMapCenter()
							.getLongitudeE6());
			}
			
			// Opens the platform search UI with no initial query and no app data.
			startSearch(null, false, null, false);
		}

		return true;
	}
}
