/*
 * Lets the user pick a nearby Wi-Fi access point, drag a pin on a map, and store the pin's
 * position for that access point's MAC address when the screen closes. A TrainHandler does the
 * background work and reads or writes this activity's state through the static accessors at the
 * bottom. It is kept across configuration changes, attached in onResume and detached in onPause.
 * onResume asks it for scan results and a location whenever either is missing and shows a progress
 * dialog meanwhile. finish compares the pin with the starting location and writes to the Wi-Fi
 * content provider only if the pin moved.
 */
package com.soldevo.locale.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.soldevo.locale.ServiceEndpoints;
import com.soldevo.locale.KeepScreenOnProgressDialog;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LocationItem;
import com.soldevo.locale.LocationOverlay;
import com.soldevo.locale.WifiUris;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.TrackedListActivity;
import com.soldevo.locale.TrainAccessPointClickListener;
import com.soldevo.locale.TrainCancelListener;
import com.soldevo.locale.TrainDialogClickListener;
import com.soldevo.locale.TrainHandler;
import com.soldevo.locale.TrainOverlayFocusListener;
import com.soldevo.locale.WifiScanResultAdapter;
import com.soldevo.locale.ZoomSafeMapView;

import java.util.ArrayList;
import java.util.List;

public class LocationTrainActivity extends TrackedListActivity {

  /**
   * Scan results delivered through setScanResults; null until a scan has finished, which is how
   * onResume knows a scan is still needed.
   */
  private ArrayList scanResults = null;
  /**
   * Access point chosen in the selection dialog; its SSID labels the toast and its BSSID keys the
   * stored row in finish.
   */
  private ScanResult pickedResult = null;
  /**
   * Starting location that finish measures the pin against, so it must be set before a moved pin
   * can be saved.
   */
  private Location location = null;

  /**
   * Once set through setHadError, onResume stops requesting scans or locations, and because it is
   * saved in the instance state this also holds after recreation.
   */
  private boolean hadError = false;
  /**
   * Set by the don't-save menu item or setDontSave; makes finish skip all saving and leave the
   * result untouched.
   */
  private boolean dontSave = false;

  /**
   * Reused from the previous instance after a configuration change (see
   * onRetainCustomNonConfigurationInstance), otherwise created fresh.
   */
  private TrainHandler scanHandler;

  private LocationOverlay pinOverlay;
  private MapView mapView;

  @Override
  public void finish() {

    if (this.dontSave == false) {
      LocationItem item = (LocationItem) this.pinOverlay
          .getFocus();
      if (item != null) {

        // Both positions are compared in integer microdegrees (degrees times one million,
        // rounded), the unit the map point already uses.
        int oldLatE6 = (int) Math.round(this.location.getLatitude() * 1e6);
        int oldLngE6 = (int) Math.round(this.location.getLongitude() * 1e6);
        int newLatE6 = item.getPoint().getLatitudeE6();
        int newLngE6 = item.getPoint().getLongitudeE6();
        // A change below 100 microdegrees on both axes counts as no move and cancels. Example: a
        // start latitude of 37.4219999 rounds to 37422000; a pin at 37422050 differs by 50, so
        // with an equally close longitude nothing is stored.
        if (Math.abs(oldLatE6 - newLatE6) < 100 && Math.abs(oldLngE6 - newLngE6) < 100) {
          this.setResult(RESULT_CANCELED);
        } else {
          String.format(
              "Wi-Fi access point %s (%s) was trained from %f,%f to %f,%f",
              this.pickedResult.SSID, this.pickedResult.BSSID, oldLatE6 / 1e6,
              oldLngE6 / 1e6, newLatE6 / 1e6, newLngE6 / 1e6);
          Toast.makeText(
              this.getApplicationContext(),
              this.getString(R.string.location_train_toast,
                  new Object[] { this.pickedResult.SSID }), Toast.LENGTH_LONG)
              .show();
          Cursor cursor = null;
          try {
            // Looks up any existing row with the picked access point's MAC so the same access
            // point is updated rather than stored twice.
            cursor = this.getContentResolver().query(WifiUris.CONTENT_URI,
                new String[] { "_id", "mac" },
                String.format("%s = ?", "mac"),
                new String[] { this.pickedResult.BSSID }, null);

            ContentValues values = new ContentValues();
            values.put("mac", this.pickedResult.BSSID);
            values.put("latitude", newLatE6);
            values.put("longitude", newLngE6);
            // submitted is reset to null on every save, whether the row is then updated or
            // inserted.
            values.putNull("submitted");

            // A match updates the first row found, addressed by its _id; no match inserts a new
            // row.
            if (cursor.moveToFirst()) {
              this.getContentResolver().update(
                  ContentUris.withAppendedId(WifiUris.CONTENT_URI,
                      cursor.getLong(cursor.getColumnIndexOrThrow("_id"))),
                  values, null, null);
            } else {
              this.getContentResolver().insert(WifiUris.CONTENT_URI, values);
            }

          } finally {
            // The cursor is closed even if the update or insert throws; it stays null only if the
            // query itself throws.
            if (cursor != null) {
              cursor.close();
            }
          }

          this.setResult(RESULT_OK);
        }
      }
    }
    // Runs on every exit, including don't-save and the cancelled case, so the handler's pending
    // requests end with this screen.
    scanHandler.cancelRequests();
    super.finish();
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    PluginUtils.isDebugBuild(this.getApplicationContext());

    super.onCreate(savedInstanceState);

    LocaleHelper.clearCorruptExtras(this.getIntent());
    LocaleHelper.clearCorruptBundle(this.getIntent()
        .getBundleExtra(
            "com.soldevo.locale.intent.extra.BUNDLE"));

    // Window features must be requested before setContentView, so the overlay action bar is asked
    // for here on Honeycomb and later.
    if (PluginUtils.isHoneycombOrLater()) {
      this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    this.setContentView(R.layout.activity_location_train);

    // From Honeycomb on the title is the app name and the breadcrumb goes to the action bar
    // subtitle in onCreateOptionsMenu; earlier versions show the breadcrumb as the title.
    this.setTitle(PluginUtils.isHoneycombOrLater() ? this.getString(R.string.app_name)
        : LocaleHelper.getBreadcrumbTitle(this.getApplicationContext(), this.getIntent(),
            this.getString(R.string.location_train_title)));

    TrainHandler lastHandler = (TrainHandler) getLastCustomNonConfigurationInstance();
    this.scanHandler = (lastHandler != null) ? lastHandler : new TrainHandler();

    // The map view is built in code with a key from ServiceEndpoints and placed into the map_frame
    // layout below.
    this.mapView = new ZoomSafeMapView(this, ServiceEndpoints
        .getSignatureKey(this.getApplicationContext()));

    this.pinOverlay = new LocationOverlay(this.getResources()
        .getDrawable(R.drawable.icon_pin_map), this.getApplicationContext(), null);

    this.mapView.setFocusableInTouchMode(true);
    this.mapView.setFocusable(true);
    this.mapView.setClickable(true);
    // Satellite mode is the opposite of the boolean preference read here.
    this.mapView
        .setSatellite(!LocaleHelper.getPreferenceBoolean(this.getApplicationContext(),
            "com.soldevo.locale.preferences.main",
            "9I82P41ZBtD6ZwUrQDza07pUiWUO5v"));
    this.mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
    // Zoom level 19 capped at the map's maximum; for example a maximum of 17 gives 17.
    this.mapView.getController().setZoom(
        Math.min(19, this.mapView.getMaxZoomLevel()));

    ((FrameLayout) this.findViewById(R.id.map_frame)).addView(this.mapView);

    // Built-in zoom controls are shown only below Ice Cream Sandwich.
    this.mapView.setBuiltInZoomControls(PluginUtils.isIceCreamSandwichOrLater() ? false
        : true);

    // Focus changes on the pin overlay go to TrainOverlayFocusListener, which receives this
    // activity.
    this.pinOverlay.setOnFocusChangeListener(new TrainOverlayFocusListener(this));
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;
    final TrainCancelListener closeActivityOnCancelListener = new TrainCancelListener(this);
    final TrainDialogClickListener handleDialogButtonListener = new TrainDialogClickListener(
        this);
    // Id 1 is a cancellable scanning spinner, 3 a no-Wi-Fi alert, 5 an unknown-error alert and 2
    // the access point list; all share one cancel listener and one button listener, and any other
    // id yields null.
    switch (id) {
      case 1: {
        final KeepScreenOnProgressDialog d = new KeepScreenOnProgressDialog(this);
        dialog = d;
        d.setMessage(this.getString(R.string.location_train_dialog_scanning_message));
        d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        d.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(android.R.string.cancel),
            handleDialogButtonListener);
        d.setOnCancelListener(closeActivityOnCancelListener);
      }
        break;
      case 3: {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_train_dialog_no_wifi_title);
        builder.setMessage(R.string.location_train_dialog_no_wifi_message);
        builder.setNeutralButton(android.R.string.ok, handleDialogButtonListener);
        builder.setOnCancelListener(closeActivityOnCancelListener);
        dialog = builder.create();
      }
        break;
      case 5: {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_train_dialog_unknown_error_title);
        builder.setMessage(R.string.location_train_dialog_unknown_error_message);
        builder.setNeutralButton(android.R.string.ok, handleDialogButtonListener);
        builder.setOnCancelListener(closeActivityOnCancelListener);
        dialog = builder.create();
      }
        break;
      case 2: {
        // Below Honeycomb the list dialog is built in a light-themed context.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
            PluginUtils.isHoneycombOrLater() ? this : new ContextThemeWrapper(
                this, R.style.Theme_Locale_Light));
        builder.setTitle(R.string.location_train_dialog_select_access_point_title);
        // The adapter is given the builder as well as the activity; tapping a row goes to
        // TrainAccessPointClickListener.
        builder.setAdapter(new WifiScanResultAdapter(this, builder),
            new TrainAccessPointClickListener(this));
        builder.setNegativeButton(this.getString(android.R.string.cancel),
            handleDialogButtonListener);
        builder.setOnCancelListener(closeActivityOnCancelListener);
        dialog = builder.create();
      }
        break;
      default:
        dialog = null;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.location_train, menu);
    // Action bar changes apply only from Honeycomb on, where onCreate left the title as the app
    // name.
    if (PluginUtils.isHoneycombOrLater()) {
      ActionBar actionBar = this.getActionBar();
      actionBar.setSubtitle(LocaleHelper.getBreadcrumbTitle(this.getApplicationContext(),
          this.getIntent(), this.getString(R.string.location_train_title)));

      final Drawable d = this.getResources().getDrawable(
          R.drawable.actionbar_transparent_background);
      actionBar.setBackgroundDrawable(d);

      // Ice Cream Sandwich and later also make the split and stacked bars transparent and show the
      // launcher icon; Honeycomb shows the logo instead.
      if (PluginUtils.isIceCreamSandwichOrLater()) {
        actionBar.setSplitBackgroundDrawable(d);
        actionBar.setStackedBackgroundDrawable(d);
      }

      if (PluginUtils.isIceCreamSandwichOrLater()) {
        actionBar.setIcon(R.drawable.ic_launcher);
      } else {
        actionBar.setDisplayUseLogoEnabled(true);
      }
    }
    return true;
  }

  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    switch (item.getItemId()) {
      // Only don't-save is handled here; every item, this one included, is then passed to
      // LocaleHelper.handleMenuItem, whose result is returned.
      case R.id.soldevo_locale_menu_dontsave: {
        this.dontSave = true;
      }
        break;
    }

    return LocaleHelper.handleMenuItem(this, item);
  }

  @Override
  protected void onPause() {
    PluginUtils.isDebugBuild(this.getApplicationContext());
    super.onPause();

    PluginUtils.isDebugBuild(this.getApplicationContext());

    // Paired with attachActivity in onResume, so the handler holds no activity while this one is
    // paused.
    this.scanHandler.clearActivity();
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);

    // Each entry is cast into a new list of ScanResult; if no list was saved, scanResults keeps
    // its current value.
    final List temp = state.getParcelableArrayList("results");
    if (temp != null) {
      final ArrayList results = new ArrayList();
      for (final Object o : temp) {
        results.add((ScanResult) o);
      }

      this.scanResults = results;
    }

    this.pickedResult = state.getParcelable("picked_result");

    this.location = state.getParcelable("location");

    this.pinOverlay.restoreState(state);
    // Removing before adding keeps the pin overlay in the map's overlay list exactly once, even if
    // it was already there.
    this.mapView.getOverlays().remove(this.pinOverlay);
    this.mapView.getOverlays().add(this.pinOverlay);
    this.mapView.invalidate();

    this.hadError = state.getBoolean("had_error", false);
  }

  @Override
  protected void onResume() {
    super.onResume();

    this.scanHandler.attachActivity(this);

    // Only missing data is requested: a scan if there are no results and a location if there is
    // none, and both when both are missing. After an error nothing is requested.
    if (hadError == false && (this.scanResults == null || this.location == null)) {
      this.showDialog(1);

      if (this.scanResults == null) {
        this.scanHandler.sendMessage(this.scanHandler
            .obtainMessage(0));
      }

      if (this.location == null) {
        this.scanHandler.sendMessage(this.scanHandler
            .obtainMessage(3));
      }
    }

  }

  @Override
  protected void onSaveInstanceState(final Bundle state) {
    super.onSaveInstanceState(state);
    this.pinOverlay.saveState(state);
    state.putParcelableArrayList("results", this.scanResults);
    state.putParcelable("picked_result", this.pickedResult);
    state.putParcelable("location", this.location);
    state.putBoolean("had_error", this.hadError);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Passes the handler on to the next instance so in-flight requests survive a configuration
    // change.
    return this.scanHandler;
  }


  /* Accessors for the helpers that share this screen's state (TrainHandler, the dialogs' listeners). */
  public static ArrayList getScanResults(final LocationTrainActivity a) {
    return a.scanResults;
  }

  public static void setScanResults(final LocationTrainActivity a, final ArrayList results) {
    a.scanResults = results;
  }

  public static ScanResult getPickedResult(final LocationTrainActivity a) {
    return a.pickedResult;
  }

  public static void setPickedResult(final LocationTrainActivity a, final ScanResult result) {
    a.pickedResult = result;
  }

  public static Location getLocation(final LocationTrainActivity a) {
    return a.location;
  }

  public static void setLocation(final LocationTrainActivity a, final Location location) {
    a.location = location;
  }

  /**
   * Both flag setters are one-way; no accessor clears hadError or dontSave.
   */
  public static void setHadError(final LocationTrainActivity a) {
    a.hadError = true;
  }

  public static void setDontSave(final LocationTrainActivity a) {
    a.dontSave = true;
  }

  public static MapView getMapView(final LocationTrainActivity a) {
    return a.mapView;
  }

  public static LocationOverlay getPinOverlay(final LocationTrainActivity a) {
    return a.pinOverlay;
  }
}
