/*
 * Robolectric tests for the location condition's editing screens (the router, the no-maps screen
 * and the Google Maps screen), for its engine-side inside and outside matching, and for the Wi-Fi
 * access-point training screen. The LocalPlaces shadow points the Places base URL at a local
 * PlacesServer that setUp starts. setUp also registers an empty contacts provider and saves the
 * current configuration; tearDown puts the configuration back, stops the server and destroys each
 * editor opened during the test. Editors are reached through route(), which starts the router with
 * an EDIT_CONDITION intent and returns the intent it forwards. Conditions travel as a Bundle of E6
 * integer coordinates plus a radius, together with a blurb.
 */
package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;
import com.soldevo.locale.ui.activities.LocationConditionActivityNoMaps;
import com.soldevo.locale.ui.activities.LocationTrainActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import server.PlacesServer;

/** Location condition (editor and engine) and Wi-Fi access-point training. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.LocalPlaces.class)
public final class LocationTest {

	@After
	public void settle() throws Exception {
		// Lets the Background helper finish work the test started, such as searches and geocoding,
		// before the next test runs.
		Background.settle();
	}
    /** Points the Places setting at the stand-in server's free port. */
    @Implements(ServiceEndpoints.class)
    public static final class LocalPlaces {
        /**
         * Static because the shadowed method is static; setUp sets it from the PlacesServer, and
         * the failing-service test points it at its own server.
         */
        static int port;

        @Implementation
        protected static String getSetting(final Context context, final int resId) {
            // Every other setting id falls through to the real string resource, so only the Places
            // URL is redirected.
            return R.string.config_places_base_url == resId ? "http://localhost:" + port + "/maps/api/place" : context.getString(resId);
        }
    }

    /**
     * Latitude in millionths of a degree: 42360000 is 42.36, the same point that
     * engineMarksConditionInsideAndOutsideTheRadius uses as a double.
     */
    private static final String LAT = "com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6";
    private static final String LNG = "com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6";
    private static final String RAD = "com.soldevo.locale.condition.location.extra.INT_RADIUS";
    private static final String BLURB = "com.soldevo.locale.intent.extra.BLURB";
    private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";

    /**
     * Builds the stored condition Bundle in the form the router receives and the editors return.
     */
    private static Bundle bundle(final int lat, final int lng, final int radius) {
        final Bundle b = new Bundle();
        b.putInt(LAT, lat);
        b.putInt(LNG, lng);
        b.putInt(RAD, radius);
        return b;
    }

    private static void idle() {
        // Runs only the tasks queued on the main looper; work on background threads is awaited
        // separately by polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's contacts provider: an empty profile (the editors read its postal addresses). */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns an empty cursor with the requested columns, so the editors find no
         * profile addresses, and all writes are no-ops.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Held so tearDown can undo the configuration that openEditor replaces in the shared app
     * container.
     */
    private static Configuration2 shipped;
    private PlacesServer places;
    /** Editors opened by a test; destroyed after it, as leaving them would, so their location waits end. */
    private static final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered before any editor starts, because the editors read postal addresses from this
        // authority.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shipped = LocaleApplication.getCache(RuntimeEnvironment.getApplication()).getConfiguration();
        try {
            places = new PlacesServer(0);
        } catch (final java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The port the server reports is handed to the shadow, which builds the Places URL from
        // it.
        LocalPlaces.port = places.getPort();
    }

    @After
    public void tearDown() {
        // Puts back the configuration that openEditor swapped in, since the app container is
        // shared across tests.
        LocaleApplication.getCache(RuntimeEnvironment.getApplication()).configuration = shipped;
        places.stop();
        for (final ActivityController<?> c : opened) {
            // Runs pause, stop and destroy in lifecycle order on each editor the test opened.
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Starts the router and returns the intent it forwards; it must name the screen {@code expected}. */
    private static Intent route(final Bundle stored, final String blurb, final Class<?> expected) {
        final Intent in = new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION");
        // Without a stored bundle the intent carries no extras, which is how
        // editorOpensEmptyOrOnStoredBundleAndSavesIt gets an editor with no primary location.
        if (null != stored) {
            in.putExtra(BUNDLE, stored).putExtra(BLURB, blurb);
        }
        // Only create() is run: the router must already have forwarded and begun finishing by
        // then, which the asserts check.
        final Activity router = Robolectric.buildActivity(LocationConditionActivity.class, in).create().get();
        final Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(router.isFinishing());
        return next;
    }

    /** The maps screen, reached through the router with the configuration flag that forces it. */
    private static LocationConditionActivityGoogleMaps openEditor(final Bundle stored, final String blurb) {
        try {
            final AppContainer container = LocaleApplication.getCache(RuntimeEnvironment.getApplication());
            // The Configuration2 constructor needs setAccessible, so it is invoked by reflection.
            final Constructor<Configuration2> c = Configuration2.class.getDeclaredConstructor(String.class, GenericConfig.class, PluginRegistry2.class);
            c.setAccessible(true);
            // The new configuration holds only the flag that sends the router to the maps screen,
            // while the plug-in part is taken over from the saved configuration.
            container.configuration = c.newInstance("test", new GenericConfig(new ByteArrayInputStream(
                    "<entries><entry><key>paQzxlWcEnhplXikIIQoveVgb</key><boolean>true</boolean></entry></entries>".getBytes("UTF-8"))),
                    shipped.pluginConfig);
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
        // The controller is recorded in opened so tearDown can destroy the editor once the test
        // ends.
        final ActivityController<LocationConditionActivityGoogleMaps> c = Robolectric.buildActivity(
                LocationConditionActivityGoogleMaps.class, route(stored, blurb, LocationConditionActivityGoogleMaps.class)).setup();
        opened.add(c);
        final LocationConditionActivityGoogleMaps a = c.get();
        idle();
        return a;
    }

    @Test
    public void unsignedAppGetsNoMapsScreenWhichSavesTheTappedPlace() {
        final Context app = RuntimeEnvironment.getApplication();
        // An unrecognized signing certificate makes the router pick the no-maps screen, as the
        // expected class passed to route() asserts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("3082010a") };
        final LocationConditionActivityNoMaps a = Robolectric.buildActivity(LocationConditionActivityNoMaps.class,
                route(bundle(42360000, -71058000, 250), "Boston", LocationConditionActivityNoMaps.class)).setup().get();
        idle();
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        // Clicks the first row with a null view; with only the stored place loaded, that row is
        // Boston with radius 250.
        list.performItemClick(null, 0, 0);
        // The result intent is read after finish(), once the screen has set it.
        a.finish();
        final Intent result = shadowOf(a).getResultIntent();
        assertEquals("Boston", result.getStringExtra(BLURB));
        assertEquals(250, result.getBundleExtra(BUNDLE).getInt(RAD));
    }

    @Test
    public void editorOpensEmptyOrOnStoredBundleAndSavesIt() {
        final LocationConditionActivityGoogleMaps empty = openEditor(null, null);
        assertNull(LocationConditionActivityGoogleMaps.getModel(empty).getPrimary());
        empty.finish();
        // An editor opened with nothing stored and then closed returns RESULT_CANCELED, not an
        // empty result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        final LocationConditionActivityGoogleMaps a = openEditor(bundle(42360000, -71058000, 250), "Boston");
        a.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        final Intent result = shadowOf(a).getResultIntent();
        assertEquals("Boston", result.getStringExtra(BLURB));
        final Bundle b = result.getBundleExtra(BUNDLE);
        assertEquals(42360000, b.getInt(LAT));
        assertEquals(-71058000, b.getInt(LNG));
        assertEquals(250, b.getInt(RAD));
    }

    @Test
    public void pinDraggedOnMapIsSavedWithItsRadius() {
        final LocationConditionActivityGoogleMaps a = openEditor(bundle(42360000, -71058000, 800), "Boston");
        final TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        // Both tabs exist, and the list fragment is already added before the map tab is selected.
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(LocationListFragment.class.getName()).isAdded());
        tabs.setCurrentTabByTag(EditLocationMapFragment.class.getName());
        idle();
        final MapView map = ((EditLocationMapFragment) a.getSupportFragmentManager().findFragmentByTag(
                EditLocationMapFragment.class.getName())).mapView;
        // Gives the map a size so its projection can turn the pin's coordinates into pixels.
        map.layout(0, 0, 480, 640);
        final GeoPoint pin = new GeoPoint(42360000, -71058000);
        map.getController().setCenter(pin);
        final Point p = map.getProjection().toPixels(pin, null);
        final long t = SystemClock.uptimeMillis();
        // The touch starts 5 pixels above the pin and is dragged 100 pixels to the right, so the
        // pin's longitude changes while its latitude stays within 1000 E6 units (0.001 degrees)
        // and the radius stays 800.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p.x + 100, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x + 100, p.y - 5, 0));
        idle();
        a.finish();
        final Bundle b = shadowOf(a).getResultIntent().getBundleExtra(BUNDLE);
        assertEquals(42360000, b.getInt(LAT), 1000);
        assertNotEquals(-71058000, b.getInt(LNG));
        assertEquals(800, b.getInt(RAD));
    }

    @Test
    public void placeFoundBySearchIsSavedWithTheConfiguredRadius() throws Exception {
        final LocationConditionActivityGoogleMaps a = openEditor(null, null);
        search(a, "fenway");
        a.finish();
        final Intent result = shadowOf(a).getResultIntent();
        assertEquals("4 Jersey St, Boston, MA", result.getStringExtra(BLURB));
        final Bundle b = result.getBundleExtra(BUNDLE);
        assertEquals(42346700, b.getInt(LAT));
        assertEquals(-71097200, b.getInt(LNG));
        // The radius saved for a search hit is the configured value, not one that comes from the
        // search result.
        assertEquals(LocationConditionActivity.getConfiguredInt(a), b.getInt(RAD));
    }

    /** The Places stand-in knows no such place (and the device has no geocoder to fall back on): the code says so. */
    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        ShadowGeocoder.setIsPresent(false); // Robolectric's geocoder answers no name lookups
        final LocationConditionActivityGoogleMaps a = openEditor(null, null);
        search(a, "Atlantis");
        // Waiting for the toast is how search() knows the lookup has ended; with nothing found,
        // the model keeps no primary place.
        assertEquals(a.getString(R.string.location_search_toast_no_results), ShadowToast.getTextOfLatestToast());
        assertNull(LocationConditionActivityGoogleMaps.getModel(a).getPrimary());
    }

    /** The Places service keeps answering UNKNOWN_ERROR: the search asks it twice, then says it found nothing. */
    @Test
    public void searchAsksAFailingServiceTwiceThenSaysSo() throws Exception {
        ShadowGeocoder.setIsPresent(false);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // below.
        final HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/maps/api/place/", exchange -> {
            requests.incrementAndGet();
            final byte[] body = "{\"status\":\"UNKNOWN_ERROR\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // The shadow is pointed at the failing server before the editor opens, while setUp's
        // server keeps running until tearDown stops it.
        LocalPlaces.port = failing.getAddress().getPort();
        try {
            final LocationConditionActivityGoogleMaps a = openEditor(null, null);
            search(a, "Atlantis");
            assertEquals(a.getString(R.string.location_search_toast_no_results), ShadowToast.getTextOfLatestToast());
            // Exactly two requests: one first try and one retry, after which the search gives up.
            assertEquals(2, requests.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void placeThatIsAlsoTheCurrentLocationKeepsBothOtherRows() {
        final LocationConditionActivityGoogleMaps a = openEditor(bundle(42360000, -71058000, 250), "Boston");
        final ObservableUiModel model = LocationConditionActivityGoogleMaps.getModel(a);
        // Makes the selected place equal to the current one, to test how the list removes
        // duplicates.
        model.setTertiary(model.getPrimary());
        idle();
        // Previous and current rows stay; only the selected row equal to them goes.
        assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void listHiddenWhileEmptyShowsPlacesAddedWhilePaused() {
        final LocationConditionActivityGoogleMaps a = openEditor(null, null);
        // The list's parent is the container that is hidden while the list is empty.
        final View content = (View) a.findViewById(android.R.id.list).getParent();
        assertEquals(View.GONE, content.getVisibility());
        // The editor opened above is the first and only entry, because tearDown clears the list
        // after every test.
        final ActivityController<?> c = opened.get(0);
        c.pause();
        // The place is added while the editor is paused; after resume the container must still
        // become visible.
        LocationConditionActivityGoogleMaps.getModel(a).setPrimary(new UiLocation("Boston", 42360000, -71058000, 250, 250));
        c.resume();
        idle();
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    /** The device's geocoder: one address whose only address line is the full street address. */
    @Implements(Geocoder.class)
    public static final class OneLineGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the editor asks it for addresses instead of
            // skipping the lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(final double lat, final double lng, final int max) {
            // Returns one address whose only line is the full street address, whatever coordinates
            // are passed in.
            final Address address = new Address(Locale.US);
            address.setAddressLine(0, "4 Jersey St, Boston, MA");
            address.setThoroughfare("Jersey St");
            address.setLatitude(lat);
            address.setLongitude(lng);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void storedCoordinateIsNamedByTheGeocodersOnlyAddressLine() throws Exception {
        // The blurb is the coordinates as text, and the test waits for the geocoder's answer to
        // replace it as the secondary title.
        final LocationConditionActivityGoogleMaps a = openEditor(bundle(42346700, -71097200, 250), "42.3467, -71.0972");
        final ObservableUiModel model = LocationConditionActivityGoogleMaps.getModel(a);
        Background.waitFor(() -> !"42.3467, -71.0972".equals(model.getSecondary().title));
        assertEquals("4 Jersey St, Boston, MA", model.getSecondary().title);
        assertEquals("4 Jersey St, Boston, MA", model.getPrimary().title);
    }

    private static void search(final LocationConditionActivityGoogleMaps a, final String query) throws InterruptedException {
        // Clears earlier toasts so a stale one cannot end the wait below early.
        ShadowToast.reset();
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // Polls at most 200 times at 50 ms each, about 10 seconds, until a toast appears or a
        // place is chosen; it does not fail on timeout, and the caller's asserts catch that.
        for (int i = 0; i < 200 && null == ShadowToast.getLatestToast() && null == LocationConditionActivityGoogleMaps.getModel(a).getPrimary(); i++) {
            Thread.sleep(50);
            // Each round drains the main looper so that results posted back from the background
            // search get handled.
            idle();
        }
    }

    @Test
    public void engineMarksConditionInsideAndOutsideTheRadius() {
        final Context app = RuntimeEnvironment.getApplication();
        final LocationCondition condition = LocationCondition.getInstance(app.getPackageName());
        // Target 42.36, -71.058 with radius 200; onRequery starts tracking that single state.
        final ConditionState state = condition.createState(bundle(42360000, -71058000, 200));
        condition.onRequery(app, Collections.singletonList(state));
        try {
            // Before any fix arrives, the state reads as outside.
            assertEquals(LocationTargetTracker.OUTSIDE, state.getConditionResult(app));
            // 42.3601, -71.0581 is about 11 m north and 8 m west of the target, so it is inside;
            // 42.40 is about 4.4 km north, so it is outside.
            assertEquals(LocationTargetTracker.INSIDE, stateAfterFix(app, condition, state, 42.3601, -71.0581));
            assertEquals(LocationTargetTracker.OUTSIDE, stateAfterFix(app, condition, state, 42.40, -71.0581));
        } finally {
            // Done in finally so the location listener is released even when an assertion fails.
            condition.stopListening(app);
        }
    }

    private static int stateAfterFix(final Context app, final LocationCondition condition, final ConditionState state,
            final double lat, final double lng) {
        final Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Accuracy 20 and a time one second ago give a recent, precise network fix.
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis() - 1000);
        // The fix is set as the last known network location, and LocationFinder reads it back from
        // there.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER, l);
        final LocationFix fix = LocationFinder.getLastKnownLocation(app);
        // The fix is pushed into the satisfaction manager directly, with the current elapsed time,
        // and the state is read right after.
        condition.satisfactionManager.update(fix.getLocation(), SystemClock.elapsedRealtime());
        return state.getConditionResult(app);
    }

    @Test
    public void trainingSavesAccessPointPosition() {
        final Context app = RuntimeEnvironment.getApplication();
        // Only create() is run; scan results and the current location are injected by hand instead
        // of coming from the device.
        final ActivityController<LocationTrainActivity> c = Robolectric.buildActivity(LocationTrainActivity.class).create();
        final LocationTrainActivity a = c.get();
        // One access point, Office, whose MAC address the query below looks up; the level is -50
        // and the frequency 2412.
        final ScanResult ap = ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "", -50, 2412);
        final ArrayList results = new ArrayList();
        results.add(ap);
        LocationTrainActivity.setScanResults(a, results);
        final Location here = new Location("network");
        here.setLatitude(42.36);
        here.setLongitude(-71.058);
        LocationTrainActivity.setLocation(a, here);
        // Clicks the first access point, which places a pin that the next line moves to 42.361,
        // -71.059.
        new TrainAccessPointClickListener(a).onClick(null, 0);
        ((LocationItem) LocationTrainActivity.getPinOverlay(a).getFocus()).setPoint(new GeoPoint(42361000, -71059000));
        a.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The saved row must hold the moved pin's coordinates, not the 42.36, -71.058 location set
        // earlier.
        final Cursor cursor = app.getContentResolver().query(WifiUris.CONTENT_URI, new String[] { "latitude", "longitude" },
                "mac = ?", new String[] { "00:11:22:33:44:55" }, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(42361000, cursor.getInt(0));
            assertEquals(-71059000, cursor.getInt(1));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void trainingScreenKeepsOneWifiScanAcrossRecreate() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final ActivityController<LocationTrainActivity> c = Robolectric.buildActivity(LocationTrainActivity.class,
                new Intent(app, LocationTrainActivity.class).putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", "Location")).setup();
        // Waits for the screen to register its one scan-results receiver after setup.
        Background.waitFor(() -> 1 == scanReceivers(app).size());
        // The receiver runs on its own looper, which must be drained for the work that recreate
        // and finish post there.
        final Looper scanLooper = scanReceivers(app).get(0).scheduler.getLooper();
        c.recreate();
        shadowOf(scanLooper).idle();
        // After recreate exactly one receiver remains, so the old instance's receiver is gone and
        // only the new one is registered.
        assertEquals(1, scanReceivers(app).size());
        c.get().finish();
        // Drains the scan looper after finish so the receiver's teardown work runs before the test
        // ends.
        shadowOf(scanLooper).idle();
    }

    private static List<ShadowApplication.Wrapper> scanReceivers(final Context app) {
        final List<ShadowApplication.Wrapper> found = new ArrayList<>();
        // Keeps only the receivers whose filter handles the Wi-Fi scan-results action.
        for (final ShadowApplication.Wrapper w : shadowOf((android.app.Application) app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                found.add(w);
            }
        }
        return found;
    }
}
