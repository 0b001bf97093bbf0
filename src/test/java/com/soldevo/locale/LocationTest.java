package com.soldevo.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;
import com.soldevo.locale.ui.activities.LocationTrainActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Location condition (editor and engine) and Wi-Fi access-point training. */
@RunWith(RobolectricTestRunner.class)
public final class LocationTest {
    private static final String LAT = "com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6";
    private static final String LNG = "com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6";
    private static final String RAD = "com.soldevo.locale.condition.location.extra.INT_RADIUS";
    private static final String BLURB = "com.soldevo.locale.intent.extra.BLURB";
    private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";

    private static Bundle bundle(final int lat, final int lng, final int radius) {
        final Bundle b = new Bundle();
        b.putInt(LAT, lat);
        b.putInt(LNG, lng);
        b.putInt(RAD, radius);
        return b;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The router forwards to the maps screen, which opens empty or on the stored bundle. */
    private static LocationConditionActivityGoogleMaps openEditor(final Bundle stored, final String blurb) {
        final Intent in = new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION");
        if (null != stored) {
            in.putExtra(BUNDLE, stored).putExtra(BLURB, blurb);
        }
        final Activity router = Robolectric.buildActivity(LocationConditionActivity.class, in).create().get();
        final Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(LocationConditionActivityGoogleMaps.class.getName(), next.getComponent().getClassName());
        assertTrue(router.isFinishing());
        final LocationConditionActivityGoogleMaps a = Robolectric.buildActivity(LocationConditionActivityGoogleMaps.class, next).setup().get();
        idle();
        return a;
    }

    @Test
    public void editorOpensEmptyOrOnStoredBundleAndSavesIt() {
        final LocationConditionActivityGoogleMaps empty = openEditor(null, null);
        assertNull(LocationConditionActivityGoogleMaps.getModel(empty).getPrimary());
        empty.finish();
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
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(EditLocationMapFragment.class.getName());
        idle();
        final MapView map = ((EditLocationMapFragment) a.getSupportFragmentManager().findFragmentByTag(
                EditLocationMapFragment.class.getName())).mapView;
        map.layout(0, 0, 480, 640);
        final GeoPoint pin = new GeoPoint(42360000, -71058000);
        map.getController().setCenter(pin);
        final Point p = map.getProjection().toPixels(pin, null);
        final long t = SystemClock.uptimeMillis();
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
    public void searchWithNoResultsSaysSo() {
        final LocationConditionActivityGoogleMaps a = openEditor(null, null);
        final SearchLoader loader = new SearchLoader(a, "nowhere", null, 0, 0, 2000);
        loader.registerListener(5, null);
        new GoogleMapsSearchLoaderCallbacks(a, (byte) 0).reportResultWithData(loader,
                new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0));
        assertEquals(a.getString(R.string.location_search_toast_no_results), ShadowToast.getTextOfLatestToast());
        assertNull(LocationConditionActivityGoogleMaps.getModel(a).getPrimary());
    }

    @Test
    public void engineMarksConditionInsideAndOutsideTheRadius() {
        final Context app = RuntimeEnvironment.getApplication();
        final LocationCondition condition = LocationCondition.getInstance(app.getPackageName());
        final ConditionState state = condition.createState(bundle(42360000, -71058000, 200));
        condition.onRequery(app, Collections.singletonList(state));
        try {
            assertEquals(LocationTargetTracker.OUTSIDE, state.getPollingInterval(app));
            assertEquals(LocationTargetTracker.INSIDE, stateAfterFix(app, condition, state, 42.3601, -71.0581));
            assertEquals(LocationTargetTracker.OUTSIDE, stateAfterFix(app, condition, state, 42.40, -71.0581));
        } finally {
            condition.stopListening(app);
        }
    }

    private static int stateAfterFix(final Context app, final LocationCondition condition, final ConditionState state,
            final double lat, final double lng) {
        final Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis() - 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER, l);
        final LocationFix fix = LocationFinder.getLastKnownLocation(app);
        condition.satisfactionManager.update(fix.getLocation(), SystemClock.elapsedRealtime());
        return state.getPollingInterval(app);
    }

    @Test
    public void trainingSavesAccessPointPosition() {
        final Context app = RuntimeEnvironment.getApplication();
        final ActivityController<LocationTrainActivity> c = Robolectric.buildActivity(LocationTrainActivity.class).create();
        final LocationTrainActivity a = c.get();
        final ScanResult ap = ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "", -50, 2412);
        final ArrayList results = new ArrayList();
        results.add(ap);
        LocationTrainActivity.setScanResults(a, results);
        final Location here = new Location("network");
        here.setLatitude(42.36);
        here.setLongitude(-71.058);
        LocationTrainActivity.setLocation(a, here);
        new TrainAccessPointClickListener(a).onClick(null, 0);
        ((LocationItem) LocationTrainActivity.getPinOverlay(a).getFocus()).setPoint(new GeoPoint(42361000, -71059000));
        a.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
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
}
