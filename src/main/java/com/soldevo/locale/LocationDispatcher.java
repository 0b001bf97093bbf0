/*
 * Runs one location session on the session handler's looper. The constructor builds ordered groups
 * of providers from device and session flags and reads an accuracy threshold from configuration.
 * processLocations then starts the first remaining group with providers that pass the
 * availability, power and accuracy checks. Each started provider reports through onLocation, which
 * moves the call onto the session looper; handleLocation records the fix, drops the provider from
 * waitingProviders and runs processLocations again. A session ends with one onLocation call on the
 * outer callback followed by handler.stop(), carrying a wifi fix, the best fix, or a null-location
 * fix when nothing succeeded.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.soldevo.locale.location.representation.StrictLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The LocationDispatcher will get you a location.
 */
final class LocationDispatcher implements LocationCallback {

	private final Context context;

	private final LocationSessionHandler handler;

	private final com.soldevo.locale.LocationCallback callback;

	private final LocationProviders providers;

	private final AppContainer configManager;

	/**
	 * Groups are tried in list order, so a group is only reached once every earlier group has
	 * started nothing. The constructor replaces this list with an unmodifiable one.
	 */
	List<List<LocationProvider>> providerGroups = new LinkedList<List<LocationProvider>>();

	/**
	 * Holds the groups not yet started. Each time a group starts at least one provider, this list
	 * shrinks to the groups after it.
	 */
	private List<List<LocationProvider>> remainingGroups = null;

	/**
	 * Names of providers that were started and have not reported yet. New groups are only started
	 * while this list is empty.
	 */
	private final ArrayList<String> waitingProviders = new ArrayList<String>(5);

	/**
	 * Only fixes with a non-null location are added here, by handleLocation.
	 */
	private final ArrayList<LocationFix> receivedLocations = new ArrayList<LocationFix>(5);

	/**
	 * Taken from elapsedRealtime at construction and used as the start time of every fix passed to
	 * the outer callback.
	 */
	private long startTime;

	/**
	 * Defaults to 100; the constructor may replace it with a configured value.
	 */
	private int accuracyThreshold = 100;

	/**
	 * Constructor.
	 *
	 * @param context The context to be used.
	 * @param session The session in which this location session is being run.
	 * @param callback The location callback to call when a location fix is
	 *            complete.
	 * @param providers The location providers to use.
	 * @param configManager The application container to use.
	 */
	public LocationDispatcher(final Context context,
			final LocationSessionHandler session,
			final LocationCallback callback, final LocationProviders providers,
			final AppContainer configManager) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		if (session == null) {
			throw new IllegalArgumentException();
		}

		if (callback == null) {
			throw new IllegalArgumentException();
		}

		if (providers == null) {
			throw new IllegalArgumentException();
		}

		if (configManager == null) {
			throw new IllegalArgumentException();
		}

		// Fields are later read and written on the session looper without locking, so construction
		// must happen on that looper too.
		if (Looper.myLooper() != session.getLooper()) {
			throw new MainThreadException();
		}

		this.context = context;
		this.handler = session;
		this.callback = callback;
		this.providers = providers;
		this.configManager = configManager;

		this.startTime = SystemClock.elapsedRealtime();

		// Figure out the correct order of location providers
		final LocationProviders loc_providers = this.providers;
		final boolean is_wifi_only = DeviceUtils.isWifiOnly(this.context);
		final boolean is_wifi_enabled = ((WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
		final boolean wifi_disallowed = this.handler.wifiDisallowed;
		final boolean is_networking_allowed = this.handler.collectorStarted;

		// Group choice: a wifi-only device with wifi on gets one group (test, gps, cell), and with
		// wifi off gets none. With no groups, the first processLocations call reports a
		// null-location fix at once. Otherwise, when collectorStarted is set, the groups are
		// test/gps/cell and then network/passive, plus a final wifiProvider group unless
		// wifiDisallowed is set. When collectorStarted is clear, a single test/network/passive
		// group is used.
		final List<List<LocationProvider>> loc_provider_groups = new ArrayList<List<LocationProvider>>();

		if (is_wifi_only) {
			if (is_wifi_enabled) {
				final List<LocationProvider> group2 = new ArrayList<LocationProvider>();

				group2.add(loc_providers.testProvider);
				group2.add(loc_providers.gpsProvider);
				group2.add(loc_providers.cellProvider);

				loc_provider_groups.add(Collections.unmodifiableList(group2));
			}
		} else {
			if (is_networking_allowed) {
				if (wifi_disallowed) {
					final List<LocationProvider> group2 = new ArrayList<LocationProvider>();

					group2.add(loc_providers.testProvider);
					group2.add(loc_providers.gpsProvider);
					group2.add(loc_providers.cellProvider);

					loc_provider_groups.add(Collections.unmodifiableList(group2));

					final List<LocationProvider> group3 = new ArrayList<LocationProvider>();

					group3.add(loc_providers.networkProvider);
					group3.add(loc_providers.passiveProvider);

					loc_provider_groups.add(Collections.unmodifiableList(group3));
				} else {
					final List<LocationProvider> group2 = new ArrayList<LocationProvider>();

					group2.add(loc_providers.testProvider);
					group2.add(loc_providers.gpsProvider);
					group2.add(loc_providers.cellProvider);

					loc_provider_groups.add(Collections.unmodifiableList(group2));

					final List<LocationProvider> group3 = new ArrayList<LocationProvider>();

					group3.add(loc_providers.networkProvider);
					group3.add(loc_providers.passiveProvider);

					loc_provider_groups.add(Collections.unmodifiableList(group3));

					final List<LocationProvider> group4 = new ArrayList<LocationProvider>();

					group4.add(loc_providers.wifiProvider);

					loc_provider_groups.add(Collections.unmodifiableList(group4));
				}
			} else {
				final List<LocationProvider> group2 = new ArrayList<LocationProvider>();

				group2.add(loc_providers.testProvider);
				group2.add(loc_providers.networkProvider);
				group2.add(loc_providers.passiveProvider);

				loc_provider_groups.add(group2);
			}
		}

		// remainingGroups starts as the whole list and is narrowed by subList views of it.
		this.providerGroups = Collections.unmodifiableList(loc_provider_groups);
		this.remainingGroups = this.providerGroups;

		final AppContainer concfgManager = this.configManager;

		final GenericConfig conf = concfgManager.getConfiguration().genericConfig;

		// A configured integer replaces the default threshold; when the key is absent the
		// threshold stays at 100.
		if (conf.hasInteger("4N9tOHGAc9edHdYJcQdeftDWV")) {
			final int confAccuracyThreshold = conf
					.getInteger("4N9tOHGAc9edHdYJcQdeftDWV");

			if (confAccuracyThreshold != this.accuracyThreshold) {
				final Object[] logArgs = { this.accuracyThreshold,
						confAccuracyThreshold };
				this.accuracyThreshold = confAccuracyThreshold;
			}
		} else {
			if (100 != this.accuracyThreshold) {
				final Object[] logArgs = { this.accuracyThreshold, 100 };
				this.accuracyThreshold = 100;
			}
		}
	}

	/**
	 * Forwards to the outer callback, so this dispatcher can be handed to providers as their
	 * LocationCallback.
	 */
	@Override
	public final LocationAction evaluate(final StrictLocation loc) {
		return this.callback.evaluate(loc);
	}

	/**
	 * Decides whether to wait, start the next group or finish. It must run on the session looper
	 * because it reads and changes waitingProviders and remainingGroups.
	 */
	public final void processLocations() {
		if (Looper.myLooper() != this.handler.getLooper()) {
			throw new MainThreadException();
		}

		// A fix counts as successful only when its location is non-null.
		final List<LocationFix> successfulFixes = new LinkedList<LocationFix>();

		for (final LocationFix loc_fix : this.receivedLocations) {
			if (loc_fix.getLocation() != null) {
				successfulFixes.add(loc_fix);
			}
		}

		// While providers are still pending, the rank of each provider name is compared using
		// providerId, where a lower number is a better rank (test 0, wifi 1, xps 2, wps 3, gps 4,
		// network 5, cell 6). providerId throws IllegalArgumentException for any other name.
		if (!this.waitingProviders.isEmpty() && !successfulFixes.isEmpty()) {

			int highest_waiting_provider_level = Integer.MAX_VALUE;

			for (final String waiting_provider : this.waitingProviders) {
				final int power_level = LocationProviders
						.providerId(waiting_provider);
				highest_waiting_provider_level = Math.min(
						highest_waiting_provider_level, power_level);
			}
			(new Object[1])[0] = highest_waiting_provider_level;

			int highest_fix_provider_level = Integer.MAX_VALUE;

			for (final LocationFix loc_fix : successfulFixes) {
				final int power_level = LocationProviders
						.providerId(loc_fix.getProvider());
				highest_fix_provider_level = Math.min(
						highest_fix_provider_level, power_level);
			}
			(new Object[1])[0] = highest_fix_provider_level;

			// Waits when a pending provider outranks every successful fix. For example, with gps
			// (4) pending and only a network (5) fix, 4 < 5 so it returns. With network pending
			// and a gps fix, it goes on.
			if (highest_waiting_provider_level < highest_fix_provider_level) {
				return;
			}
		}

		// best_fix may be null; each later branch checks for that.
		final LocationFix best_fix = LocationFinder
				.selectBestLocation(this.receivedLocations);

		// A wifi fix ends the session at once, even if other providers are still pending or a
		// different fix was chosen as best.
		for (final LocationFix loc_fix : successfulFixes) {
			if ("wifi".equals(loc_fix.getProvider())) {
				(new Object[1])[0] = "wifi";

				final Set<String> providers = new HashSet<String>();
				for (final LocationFix fix : this.receivedLocations) {
					providers.addAll(fix.getProviders());
				}

				Location conv_location;

				// Only latitude, longitude, radius (as accuracy) and speed are copied into the new
				// Location. The provider set is the union of the providers of every received fix.
				conv_location = new Location(loc_fix.getProvider());

				conv_location.setLatitude(loc_fix.getLocation().getLatitude());
				conv_location.setLongitude(loc_fix.getLocation().getLongitude());
				conv_location.setAccuracy(loc_fix.getLocation().getRadius());
				conv_location.setSpeed(loc_fix.getLocation().getSpeed());

				final LocationFix converted_loc_fix = new LocationFix(
						conv_location, this.startTime,
						loc_fix.getResultRealtime(), loc_fix.getProvider(),
						providers, loc_fix.getCellTowersVisible(),
						loc_fix.getWifiAccessPointsVisible(),
						loc_fix.getGpsSatellitesVisible());

				this.callback.onLocation(converted_loc_fix);
				this.handler.stop();

				return;
			}
		}

		// With no best fix the action is CONTINUE_HIGH_POWER, whose ordinal 3 passes
		// allowsPowerLevel for every level in [1, 3].
		if (this.waitingProviders.isEmpty()) {
			LocationAction action;

			if (best_fix == null) {
				action = LocationAction.CONTINUE_HIGH_POWER;
			} else {
				action = this.callback.evaluate(best_fix.getLocation());
			}

			// A provider starts only if its priority is at most the action's ordinal. For example,
			// CONTINUE_LOW_POWER (ordinal 1) allows Criteria.POWER_LOW (1) but not levels 2 or 3.
			// A priority outside [1, 3] makes allowsPowerLevel throw.
			if (LocationAction.STOP != action) {
				int group_count = 0;
				for (final List<LocationProvider> group : this.remainingGroups) {
					for (final LocationProvider provider : group) {
						// Only ManagedLocationProvider instances can be started, and only when
						// available in ONE_SHOT mode; any other entry is skipped.
						if (provider instanceof ManagedLocationProvider) {
							final ManagedLocationProvider managed_provider = (ManagedLocationProvider) provider;

							if (managed_provider
									.isAvailable(LocationMode.ONE_SHOT)) {
								(new Object[1])[0] = managed_provider.getName();

								final int provider_level = managed_provider
										.getPriority();

								final boolean has_action_satisfied_provider_priority = action
										.allowsPowerLevel(provider_level);

								// CONTINUE_HIGH_POWER allows every level in [1, 3], so this holds
								// only when there is no best fix or its radius is at least accuracyThreshold.
								// Example: with radius 40 nothing starts; with radius 150 the
								// provider starts.
								final boolean has_fix_satisfied_provider_priority = (!LocationAction.CONTINUE_HIGH_POWER
										.allowsPowerLevel(provider_level) || (best_fix == null || !(best_fix
										.getLocation().getRadius() < this.accuracyThreshold)));

								if (has_action_satisfied_provider_priority
										&& has_fix_satisfied_provider_priority) {
									// Passing this dispatcher as the callback makes each
									// provider's result come back through onLocation.
									managed_provider.start(this);
									this.waitingProviders.add(provider
											.getName());
								}
							} else {
								(new Object[1])[0] = managed_provider.getName();
							}
						}
					}

					// Once a group starts something, that group and every earlier one are dropped
					// before waiting. For example, with groups [A, B, C], starting in B
					// (group_count 1) leaves [C].
					if (!this.waitingProviders.isEmpty()) {
						this.remainingGroups = this.remainingGroups.subList(
								group_count + 1, this.remainingGroups.size());
						return;
					}

					group_count++;
				}
			}
		}

		// Reached when nothing new was started, the action was STOP, or providers were already
		// pending. A best fix is delivered even if providers are pending, because the rank check
		// above passed. With no fix and providers pending, it just keeps waiting.
		if (best_fix != null || this.waitingProviders.isEmpty()) {
			if (best_fix == null) {
				final Set<String> providers = new HashSet<String>();
				for (final LocationFix fix : this.receivedLocations) {
					providers.addAll(fix.getProviders());
				}

				// The failure fix has a null location and provider, the current time as result
				// time, and zero counts.
				this.callback
						.onLocation(new LocationFix(null, this.startTime,
								SystemClock.elapsedRealtime(), null, providers,
								0, 0, 0));
				this.handler.stop();
			} else {
				final Set<String> providers = new HashSet<String>();
				for (final LocationFix fix : this.receivedLocations) {
					providers.addAll(fix.getProviders());
				}

				Location conv_location;

				conv_location = new Location(best_fix.getProvider());

				conv_location.setLatitude(best_fix.getLocation().getLatitude());
				conv_location.setLongitude(best_fix.getLocation().getLongitude());
				conv_location.setAccuracy(best_fix.getLocation().getRadius());
				conv_location.setSpeed(best_fix.getLocation().getSpeed());

				final LocationFix converted_loc_fix = new LocationFix(
						conv_location, this.startTime,
						best_fix.getResultRealtime(), best_fix.getProvider(),
						providers, best_fix.getCellTowersVisible(),
						best_fix.getWifiAccessPointsVisible(),
						best_fix.getGpsSatellitesVisible());

				this.callback.onLocation(converted_loc_fix);
				this.handler.stop();
			}
		}
	}

	/**
	 * Providers call this from their own worker threads. Posting a LocationDeliveryTask moves
	 * handling onto the session looper.
	 */
	@Override
	public final void onLocation(final LocationFix loc) {
		if (Looper.myLooper() != this.handler.getLooper()) {
			this.handler.post(new LocationDeliveryTask(this, loc));
		} else {
			handleLocation(loc);
		}
	}

	/**
	 * Intentionally does nothing; only onLocation drives this dispatcher.
	 */
	@Override
	public final void onLocationReceived(final LocationFix loc) {
	}

	/**
	 * Must run on the session looper; onLocation ensures this by posting.
	 */
	final void handleLocation(final LocationFix loc) {
		if (Looper.myLooper() != this.handler.getLooper()) {
			throw new MainThreadException();
		}

		Logger.debug("Got location %s", loc);

		// Only the dispatcher currently stored as the session's wifiSession reacts. One replaced
		// by ServiceStartTask or ServiceRestartTask silently drops late results.
		if (this == this.handler.wifiSession) {
			// ArrayList.remove drops one matching name. A report from a provider that is not
			// pending throws IllegalStateException.
			if (!this.waitingProviders.remove(loc.getProvider())) {
				throw new IllegalStateException(
						String.format(
								"Removed a provider %s not being waited on",
								loc.getProvider()));
			} else if (loc.getLocation() == null) {
				final Object[] logArgs = { loc.getProvider(),
						loc.getResultRealtime() - loc.getStartRealtime() };
			} else {
				final Object[] logArgs = { loc.getProvider(),
						loc.getLocation().getLatitude(),
						loc.getLocation().getLongitude(),
						loc.getLocation().getRadius(),
						loc.getResultRealtime() - loc.getStartRealtime(),
						loc.getLocation().getRadius() };

				this.receivedLocations.add(loc);
			}

			// Runs even for a null-location report, so a failed provider can still let the next
			// group start or the session finish.
			processLocations();
		}
	}
}
