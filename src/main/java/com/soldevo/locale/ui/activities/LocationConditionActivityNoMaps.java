/*
 * Lets the user edit a location condition without a map, showing only a list fragment, and returns
 * the chosen place as a result. The model comes from saved state or from the launching Intent's
 * bundle. Headless fragments and the list are added only on first creation, and loaders with
 * NoMaps callbacks fill the model with the current location, geocoded names and saved places.
 * finish() converts the primary location into the blurb and bundle extras.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.AirplaneModeFragment;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.ConnectivityFragment;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LocationLoader;
import com.soldevo.locale.LocationCondition;
import com.soldevo.locale.LocationListFragment;
import com.soldevo.locale.LocationProviderFragment;
import com.soldevo.locale.NoMapsGeocodeLoaderCallbacks;
import com.soldevo.locale.NoMapsLocationLoaderCallbacks;
import com.soldevo.locale.NoMapsPlacesLoaderCallbacks;
import com.soldevo.locale.ObservableUiModel;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.StateHolder;
import com.soldevo.locale.TetheringFragment;
import com.soldevo.locale.UiLocation;

public final class LocationConditionActivityNoMaps extends AbstractPluginActivity implements
	StateHolder {

	/**
	 * Key for serializing the model between onSaveInstanceState and onCreate.
	 */
	private static final String	SERIALIZABLE_LOCATION_MODEL_KEY	= LocationConditionActivityNoMaps.class.getName() + ".extra.SERIALIZABLE_LOCATION_MODEL";

	/**
	 * State object. This will be retrieved from the {@code Bundle} in
	 * onCreate(Bundle). However, the initial value will be obtained from the
	 * {@code Intent}.
	 */
	private ObservableUiModel	model						= null;

	@Override
	public final ObservableUiModel getState() {
		return model;
	}

	@Override
	public final void finish() {
		// Without a primary location, or when dontSave is set, no result is set and the caller
		// sees the default outcome.
		final UiLocation data = model.getPrimary();

		if (!dontSave) {
			//Ensures we have a valid Intent if we can save it
			if(data != null)
			{
				final Intent resultIntent = new Intent();
				// An untitled location is shown in degrees: a longitudeE6 of -122084000 becomes
				// -122.084.
				final String blurb = (data.title == null ? getString(
					R.string.location_coordinate, (double) data.latitudeE6 / 1E6,
					(double) data.longitudeE6 / 1E6) : data.title);
				resultIntent.putExtra(
					"com.soldevo.locale.intent.extra.BLURB",
					blurb);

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

	public static ObservableUiModel getModel(LocationConditionActivityNoMaps act) {
		return act.model;
	}

	@Override
	protected final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper
				.clearCorruptBundle(getIntent().getBundleExtra(
						"com.soldevo.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.activity_edit_location_nomaps);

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
			// The restored model replaces any Intent data, so the forwarded bundle is read only on
			// first creation.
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
					// A malformed forwarded bundle aborts creation with an unchecked exception.
					condition.checkBundle(forwardedBundle);
				} catch (BundleException e) {
					throw new RuntimeException(e);
				}

				// The forwarded location fills only the secondary slot. finish() saves only after
				// the primary location has been set.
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

			// The list fragment goes into fragment_frame only on first creation, because the
			// fragment manager restores it on recreation.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_frame, new LocationListFragment(),
							LocationListFragment.class.getName()).commit();
		} // End of savedState
		
		// Starts the location loader when no tertiary location exists, or geocodes an untitled one
		// under id 2. initLoader reattaches to a running loader after recreation.
		if(model.getTertiary() == null) {
			getSupportLoaderManager().initLoader(1,
				null, new NoMapsLocationLoaderCallbacks(this, (byte) 0));
		} else if (model.getTertiary() != null && model.getTertiary().title == null) {
			final Bundle b = new Bundle();
			b.putInt(LocationLoader.EXTRA_LATITUDE_E6, model.getTertiary().latitudeE6);
			b.putInt(LocationLoader.EXTRA_LONGITUDE_E6, model.getTertiary().longitudeE6);
			getSupportLoaderManager().initLoader(2,
				b, new NoMapsGeocodeLoaderCallbacks(this, (byte) 0));
		}

		/*
		 * Load saved locations
		 */
		if (model.getList() == null
				&& PluginUtils.isIceCreamSandwichOrLater()
				&& getPackageManager().checkPermission("android.permission.READ_PROFILE", 
						getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// Saved places load only if the model has no list, the device runs Ice Cream Sandwich
			// or later, and READ_PROFILE is granted.
			getSupportLoaderManager().initLoader(
					3, null, 
					new NoMapsPlacesLoaderCallbacks(this, (byte) 0));
		}
	} // End of onCreate(Bundle)

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		/*
		 * Saves model
		 */
		super.onSaveInstanceState(outState);

		// Stores the model so onCreate can restore it instead of re-reading the Intent.
		outState.putSerializable(SERIALIZABLE_LOCATION_MODEL_KEY, model);
	}
}
