package com.soldevo.locale;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.storage.backup.LocaleBackupAgent;
import com.soldevo.locale.ui.activities.BatteryConditionActivity;
import com.soldevo.locale.ui.activities.BluetoothSettingActivity;
import com.soldevo.locale.ui.activities.CalendarConditionActivity;
import com.soldevo.locale.ui.activities.ContactConditionActivity;
import com.soldevo.locale.ui.activities.DisplayBrightnessSettingActivity;
import com.soldevo.locale.ui.activities.DisplaySleepSettingActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.OrientationConditionActivity;
import com.soldevo.locale.ui.activities.RingtoneSettingActivity;
import com.soldevo.locale.ui.activities.ShortcutSettingActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;
import com.soldevo.locale.ui.activities.VolumeMediaSettingActivity;
import com.soldevo.locale.ui.activities.VolumeSettingActivity;
import com.soldevo.locale.ui.activities.WallpaperSettingActivity;
import com.soldevo.locale.ui.activities.WifiSettingActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for location accuracy, place search, bundle serialization, preferences, menus and
 * upgrading stored components.
 */
public final class LocaleHelper {
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public LocaleHelper origin;
    public Fragment fragment;
    LocaleHelper parent;
    public ArrayList items;
    public int index;

    /* Limits the speed to between 1.78816 and 24.5872 meters per second. */
    private static float clampSpeed(float f) {
        float f1;

        if (Float.compare(f, 1.78816F) <= 0) {
            f1 = 1.78816F;
            (new Object[1])[0] = Float.valueOf(1.78816F);
        } else if (Float.compare(f, 24.5872F) > 0) {
            f1 = 24.5872F;
            (new Object[1])[0] = Float.valueOf(24.5872F);
        } else {
            f1 = f;
            (new Object[1])[0] = Float.valueOf(f1);
        }
        return f1;
    }

    /**
     * f is the target radius (at least 1) and f1 the distance (at least 0). The result shrinks
     * from 2.6f at distance 0 to f at any distance of f or more. Example: f = 100, f1 = 50 gives
     * 100 + 1.6 × 0.5 × 100 = 180.
     */
    public static float getAdjustedRadius(float f, float f1) {
        if (Float.compare(f, 1.0F) >= 0) {
            if (Float.compare(f1, 0.0F) >= 0) {
                float f2 = f * 2.6F;
                return Math.min(f2, Math.max(f, f + 1.5999999F * (1.0F - f1 / f) * f));
            }
        } else
            throw new IllegalArgumentException(String.format("targetRadius must be greater than %d", Integer.valueOf(1)));
        throw new IllegalArgumentException("distance must be greater than or equal to 0");
    }

    /**
     * Returns how far the device still is from counting as inside the target. targetRadius and
     * currentAccuracy must be positive, and distance must be at least 0. The result is 0 or more
     * in every branch.
     */
    public static float computeRemainingDistance(float targetRadius, float f1, float f2) {
        float f3 = 0.0f;
        if (Float.compare(targetRadius, 0.0F) > 0) {
            if (Float.compare(f1, 0.0f) <= 0) {
                throw new IllegalArgumentException("currentAccuracy must be positive");
            }
            if (!(Float.compare(f2, 0.0F) >= 0)) {
                throw new IllegalArgumentException("distance must be greater than or equal to 0");
            }
            if (f1 > targetRadius * 2.6F) {
                (new Object[3])[0] = Float.valueOf(targetRadius);
                (new Object[3])[1] = Float.valueOf(f1);
                (new Object[3])[2] = Float.valueOf(f2);
                // A fix coarser than 2.6 times the target radius cannot be refined, so the raw
                // distance is returned unchanged.
                f3 = f2;
            } else {
                float f5 = getAdjustedRadius(targetRadius, f2);
                (new Object[1])[0] = Float.valueOf(f5);

                if (Float.compare(f2, targetRadius) <= 0) {
                    (new Object[2])[0] = Float.valueOf(f2);
                    (new Object[2])[1] = Float.valueOf(targetRadius);
                    if (Float.compare(f1, f5) <= 0) {
                        (new Object[2])[0] = Float.valueOf(f1);
                        (new Object[2])[1] = Float.valueOf(f5);
                        // Inside the target with accuracy within the adjusted radius, nothing
                        // remains to travel.
                        f3 = 0.0F;
                    } else {
                        // With distance d inside the target and the fix too coarse, the adjusted
                        // radius is 2.6r - 1.6d, so this works out to about d. Example: r = 100, d
                        // = 50 gives f5 = 180, and the result is (260 - 180) / 1.6 = 50.
                        f3 = -(-2.6F * targetRadius + f5) / 1.5999999F;
                    }
                } else {
                    float f6 = -(-2.6F * targetRadius + f5);
                    // With d > r the adjusted radius bottoms out at r, so f6 = 1.6r and the result
                    // is d - r. Example: r = 100, d = 150 gives 50.
                    f3 = f2 - f6 / 1.5999999F;
                }
            }
        } else {
            throw new IllegalArgumentException("targetRadius must be positive");
        }
        return f3;
    }

    /**
     * Accuracy decays with age at 0.00178816 per millisecond, the same 1.78816 per second as the
     * speed floor. Example: radius 50, age 10000 ms gives about 67.88. The fix must not be newer
     * than l.
     */
    public static float estimateAccuracy(LocationFix locationfix, long l) {
        float f;
        if (locationfix != null) {
            if (locationfix.getLocation() != null) {
                if (locationfix.getResultRealtime() <= l) {
                    f = locationfix.getLocation().getRadius()
                            + 0.00178816F * (int) (l - locationfix.getResultRealtime());
                } else {
                    throw new IllegalArgumentException(String.format(
                            "locationResult realtime %d cannot be greater than " + "time %d",
                            Long.valueOf(locationfix.getResultRealtime()), Long.valueOf(l)));
                }
            } else
                throw new IllegalArgumentException("locationResult cannot contain null " + "location");
        }
        else
            throw new IllegalArgumentException("locationResult cannot be null");
        return f;
    }

    /**
     * Estimates a speed from a history of fixes, taken in the set's iteration order. Null sets and
     * null elements are rejected before any arithmetic. Empty history gives the floor of 1.78816.
     * A single fix gives its own clamped speed.
     */
    public static float computeAccuracyFromHistory(TreeSet r) {
        if (r == null) {
            throw new IllegalArgumentException("locationHistory cannot be null");
        }
        for (Iterator iterator = r.iterator(); iterator.hasNext(); ) {
            StrictLocation p = (StrictLocation) iterator.next();
            if (p == null) {
                throw new IllegalArgumentException("locationHistory cannot contain null elements");
            }
        }
        int i = r.size();
        (new Object[1])[0] = Integer.valueOf(i);
        float f;
        if (i == 0) {
            (new Object[1])[0] = Float.valueOf(1.78816F);
            f = 1.78816F;
        } else if (1 == i) {
            float f9 = clampSpeed(((StrictLocation) r.last()).getSpeed());
            (new Object[1])[0] = Float.valueOf(f9);
            f = clampSpeed(((StrictLocation) r.last()).getSpeed());
        } else {
            float f1 = 0.0F;
            float f2 = 0.0F;
            long totalTime = 0L;
            float f3 = 0.0F;
            float maxSpeed = 0.0F;
            StrictLocation l1 = null;

            for (Iterator iterator = r.iterator(); iterator.hasNext(); ) {
                StrictLocation p = (StrictLocation) iterator.next();
                if (l1 != null) {
                    float f4 = l1.distanceTo(p);
                    float f5 = l1.getRadius() + p.getRadius();
                    long l2 = p.getRealtime() - l1.getRealtime();
                    Object[] details = {
                            Double.valueOf(l1.getLatitude()), Double.valueOf(l1.getLongitude()),
                            Float.valueOf(l1.getRadius()), Long.valueOf(l1.getRealtime()),
                            Double.valueOf(p.getLatitude()), Double.valueOf(p.getLongitude()),
                            Float.valueOf(p.getRadius()), Long.valueOf(p.getRealtime()),
                            Float.valueOf(f4), Float.valueOf(f5), Long.valueOf(l2)
                    };
                    // l2 is in milliseconds, as the division by 1000 here and by 1000F in the
                    // averages shows.
                    long l3 = l2 / 1000L;
                    // Whole seconds come from integer division, so fixes less than 1000 ms apart
                    // give l3 = 0. The division then yields Infinity, or NaN when the distance is
                    // also 0. Float.compare ranks both above the cap, so f6 becomes 24.5872.
                    float f6 = f4 / l3;
                    float f7 = f5 / l3;
                    if (Float.compare(f6, 24.5872F) > 0) {
                        (new Object[4])[0] = Float.valueOf(f6);
                        (new Object[4])[1] = Float.valueOf(f7);
                        (new Object[4])[2] = Float.valueOf(24.5872F);
                        (new Object[4])[3] = Float.valueOf(24.5872F);
                        f6 = 24.5872F;
                    } else {
                        (new Object[2])[0] = Float.valueOf(f6);
                        (new Object[2])[1] = Float.valueOf(f7);
                    }
                    f1 += f4;
                    f2 += f5;
                    totalTime += l2;
                    maxSpeed = Math.max(maxSpeed, f6);
                    f3 = f6 + f3;
                }
                l1 = p;
            }
            (new Object[3])[0] = Float.valueOf(f1);
            (new Object[3])[1] = Float.valueOf(f2);
            (new Object[3])[2] = Long.valueOf(totalTime);
            (new Object[3])[0] = Float.valueOf(f1 / (totalTime / 1000F));
            (new Object[3])[1] = Float.valueOf(f3 / (i - 1));
            (new Object[3])[2] = Float.valueOf(maxSpeed);
            float f14 = clampSpeed(((StrictLocation) r.last()).getSpeed());
            (new Object[1])[0] = Float.valueOf(f14);
            // The estimate is the faster of the fastest capped pairwise speed and the clamped
            // speed of the newest element. The result therefore always lies between 1.78816 and
            // 24.5872.
            f = Math.max(maxSpeed, f14);
            (new Object[1])[0] = Float.valueOf(f);
        }
        return f;
    }

    /**
     * Same 31-multiplier accumulation as List.hashCode. The 64-bit pattern is folded as
     * Double.hashCode does, so all NaNs hash alike but 0.0 and -0.0 differ.
     */
    public static int hashDouble(int i, double d1) {
        long l1 = Double.doubleToLongBits(d1);
        return i * 31 + (int)(l1 ^ l1 >>> 32);
    }
    public static int hashFloat(int i, float f) {
        return i * 31 + Float.floatToIntBits(f);
    }

    /**
     * Reads the format written by serializeBundle. Only version 1 is accepted. Nested bundles
     * arrive as byte arrays and are decoded recursively. Truncated data surfaces as a
     * RuntimeException wrapping the IOException.
     */
    public static Bundle deserializeBundle(byte abyte0[]) throws ClassNotFoundException {
        if (abyte0 != null) {
            ObjectInputStream objectinputstream = null;
            Bundle bundle;
            try {
                objectinputstream = new ObjectInputStream(new ByteArrayInputStream(abyte0));
                bundle = new Bundle();
                int i = objectinputstream.readInt();
                switch (i) {
                    case 1: // '\001'
                        // A flag of 1 precedes every entry and 0 ends the list, so an empty bundle
                        // ends at the first flag.
                        while (1 == objectinputstream.readInt()) {
                            int j = objectinputstream.readInt();
                            switch (j) {
                                case 0: // '\0'
                                    bundle.putSerializable((String) objectinputstream.readObject(), (Serializable) objectinputstream.readObject());
                                    break;
                                case 1: // '\001'
                                    bundle.putBundle((String) objectinputstream.readObject(), deserializeBundle((byte[]) objectinputstream.readObject()));
                                    break;
                                default:
                                    throw new RuntimeException(String.format("Type %d unrecognized", new Object[]{
                                            Integer.valueOf(j)
                                    }));
                            }
                        }
                        (new Object[1])[0] = bundle.toString();
                        break;

                    default:
                        throw new RuntimeException(String.format("Version %d unrecognized", new Object[]{
                                Integer.valueOf(i)
                        }));
                }
                return bundle;
            } catch (IOException ioexception) {
                throw new RuntimeException("IOException when deserializing", ioexception);
            } finally {
                if (objectinputstream != null)
                    try {
                        objectinputstream.close();
                    } catch (IOException ioexception1) {
                        throw new RuntimeException("IOException when closing ObjectInputStream", ioexception1);
                    }
            }
        } else {
            throw new IllegalArgumentException("byte[] cannot be null");
        }
    }

    public static HandlerThread createHandlerThread(String s, int i) {
        if (!TextUtils.isEmpty(s)) {
            // Only the priorities listed in android.os.Process are accepted.
            if (10 == i || -2 == i || -16 == i || i == 0 || -4 == i || 1 == i || 19 == i || -1 == i || -19 == i || -8 == i) {
                HandlerThread handlerthread = new HandlerThread(s, i);
                // Started before return, so the caller receives a thread with a running Looper and
                // owns its shutdown.
                handlerthread.start();
                return handlerthread;
            } else {
                throw new IllegalArgumentException("Thread priority doesn't match one of the priorities defined in android.os.Process");
            }
        } else {
            throw new IllegalArgumentException("Thread name cannot be null or empty");
        }
    }

    /**
     * Blocking network call, so it must not run on the main thread. JSON errors map to FATAL_ERROR
     * and I/O errors to NETWORK_ERROR.
     */
    public static Pair autocompletePlaces(Context context, String s) {
        if (context != null) {
            if (TextUtils.isEmpty(s))
                throw new IllegalArgumentException("query cannot be null or empty");
            if (!ConnectivityChecker.hasInternet(context))
                return new Pair(null, PlaceStatus.NO_CONNECTIVITY);
            Pair autocompletePlaces = null;
            do {
                try {
                    (new Object[2])[0] = Integer.valueOf(1);
                    (new Object[2])[1] = Integer.valueOf(2);
                    final String url = String.format(ServiceEndpoints.getPlacesUrl(context) + "/autocomplete/%s?key=%s" +
                            "&sensor=false&type=geocode&input=%s", "json",
                            "YOUR_API_KEY", urlEncode(s));
                    autocompletePlaces = parsePredictions(fetchJson(url));
                    // The request repeats for as long as the service reports UNKNOWN_ERROR. Any
                    // other status, including a null success status, ends the loop.
                    if (PlaceStatus.UNKNOWN_ERROR == autocompletePlaces.second) {
                        continue;
                    } else {
                        return autocompletePlaces;
                    }
                } catch (JSONException jsonexception) {
                    return new Pair(null, PlaceStatus.FATAL_ERROR);
                } catch (IOException ioexception) {
                    return new Pair(null, PlaceStatus.NETWORK_ERROR);
                }
            } while (true);
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    public static Pair autocompletePlacesNear(Context context, String s, double d1, double d2) {
        if (!TextUtils.isEmpty(s)) {
            if (!ConnectivityChecker.hasInternet(context))
                return new Pair(null, PlaceStatus.NO_CONNECTIVITY);
            Pair pair = null;
            do {
                try {
                    (new Object[2])[0] = Integer.valueOf(1);
                    (new Object[2])[1] = Integer.valueOf(2);
                    // Locale.US keeps %f using a dot as the decimal separator. A comma locale
                    // would otherwise split the coordinates in the query.
                    final String url = String.format(Locale.US, ServiceEndpoints.getPlacesUrl(context) + "/autocomplete/%s?key=%s" +
                            "&sensor=true&type=geocode&location=%f,%f&input=%s",
                            "json", "YOUR_API_KEY", Double.valueOf(d1), Double.valueOf(d2), urlEncode(s));
                    pair = parsePredictions(fetchJson(url));
                    if (PlaceStatus.UNKNOWN_ERROR == pair.second) {
                        continue;
                    } else {
                        return pair;
                    }
                } catch (JSONException jsonexception) {
                    return new Pair(null, PlaceStatus.FATAL_ERROR);
                } catch (IOException ioexception) {
                    return new Pair(null, PlaceStatus.NETWORK_ERROR);
                }
            } while (true);
        } else
            throw new IllegalArgumentException("query cannot be null or empty");
    }

    /**
     * Any prediction missing description or reference turns the whole result into FATAL_ERROR,
     * discarding the ones already parsed.
     */
    private static Pair parsePredictions(JSONObject jsonobject) {
        Object obj = null;
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
            if (PlaceStatus.OK == placestatus) {
                LinkedList predictions = new LinkedList();
                try {
                    JSONArray jsonarray = jsonobject.getJSONArray("predictions");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                        predictions.add(new PlacePrediction(jsonobject1.getString("description"), jsonobject1.getString("reference"), (byte) 0));
                    }

                    // On success the pair's second element is null, not OK. Callers only compare
                    // it with UNKNOWN_ERROR, so a non-null list with a null status is the success
                    // case.
                    obj = predictions;
                    // Any other status leaves the list null and passes that status through to the
                    // caller.
                    placestatus = null;
                } catch (JSONException jsonexception) {
                    obj = null;
                    placestatus = PlaceStatus.FATAL_ERROR;
                }
            } else {
                obj = null;
            }
            return new Pair(obj, placestatus);
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    public static PlaceSearchResult reverseGeocode(Context context, int i, int j) {
        if (context != null) {
            PlaceSearchResult placesearchresult;
            // From Gingerbread on, Geocoder.isPresent reports whether a backend exists. Without
            // one, UNKNOWN_ERROR is returned without trying.
            if (PluginUtils.isGingerbreadOrLater() && !Geocoder.isPresent()) {
                placesearchresult = new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
            } else if (!ConnectivityChecker.hasInternet(context)) {
                placesearchresult = new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
            } else {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List list = null;
                boolean flag = false;
                // Up to 7 attempts, sleeping one second after each IOException. The call can block
                // for about seven seconds. flag stays true only when the final attempt failed.
                for (int k = 0; k < 7; k++) {
                    (new Object[2])[0] = Integer.valueOf(k + 1);
                    (new Object[2])[1] = Integer.valueOf(7);
                    flag = false;
                    try {
                        // i and j are micro-degrees. Example: 37422000 becomes 37.422.
                        list = geocoder.getFromLocation((double) i / 1000000D, (double) j / 1000000D, 1);
                        break;
                    } catch (IOException ioexception) {
                        flag = true;
                        SystemClock.sleep(1000);
                    }
                }

                if (flag) {
                    placesearchresult = new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
                } else if (list == null || list.isEmpty()) {
                    placesearchresult = new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);
                } else {
                    (new Object[1])[0] = list.toString();
                    ArrayList arraylist = new ArrayList();
                    Address address;
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                        address = (Address) iterator.next();
                        // Addresses lacking either coordinate are dropped. If all are dropped, the
                        // result is ZERO_RESULTS.
                        if (address != null && address.hasLatitude() && address.hasLongitude())
                            arraylist.add(toPlaceResult(address));
                    }

                    placesearchresult = arraylist.isEmpty() ? new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0) :
                            new PlaceSearchResult(arraylist, new LinkedList(), (byte) 0);
                }
            }
            return placesearchresult;
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Falls back to platform geocoding of the description when the place service does not return
     * OK and a geocoder is usable. Before Gingerbread one is assumed present. The fallback result
     * replaces the service result.
     */
    public static PlaceSearchResult getPlaceDetails(Context context, PlacePrediction placeprediction) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (placeprediction == null) {
            throw new IllegalArgumentException("prediction cannot be null");
        }
        if (!ConnectivityChecker.hasInternet(context))
            return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
        PlaceSearchResult placesearchresult1;
        try {
            do {
                (new Object[2])[0] = Integer.valueOf(1);
                (new Object[2])[1] = Integer.valueOf(2);
                final String url = String.format(ServiceEndpoints.getPlacesUrl(context) + "/details/%s?key=%s&sensor=false" +
                        "&reference=%s", "json", "YOUR_API_KEY",
                        urlEncode(PlacePrediction.getReference(placeprediction)));
                placesearchresult1 = parseGeocodeResult(fetchJson(url));
            } while (PlaceStatus.UNKNOWN_ERROR == placesearchresult1.getStatusCode());
            if ((!PluginUtils.isGingerbreadOrLater() || PluginUtils.isGingerbreadOrLater() && Geocoder.isPresent())
                    && placesearchresult1.getStatusCode() != PlaceStatus.OK) {
                (new Object[1])[0] = placesearchresult1.getStatusCode().toString();
                placesearchresult1 = geocodeByName(context, placeprediction.getDescription());
            }
        } catch (JSONException jsonexception) {
            placesearchresult1 = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
        } catch (IOException ioexception) {
            placesearchresult1 = new PlaceSearchResult(PlaceStatus.NETWORK_ERROR, (byte) 0);
        }
        return placesearchresult1;
    }

    /**
     * Same fallback as getPlaceDetails, geocoding the query text itself.
     */
    public static PlaceSearchResult searchPlaces(Context context, String s, double d1, double d2, int i) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (s == null) {
            throw new IllegalArgumentException("query cannot be null");
        }
        if (!ConnectivityChecker.hasInternet(context))
            return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
        PlaceSearchResult placesearchresult1;
        try {
            do {
                (new Object[2])[0] = Integer.valueOf(1);
                (new Object[2])[1] = Integer.valueOf(2);
                // The location is written as d2,d1, so d2 is the first coordinate sent. %f gives
                // six decimal places.
                final String url = String.format(Locale.US, ServiceEndpoints.getPlacesUrl(context) + "/search/%s?key=%s&sensor=" +
                        "true&location=%f,%f&radius=%d&name=%s",
                        "json", "YOUR_API_KEY", Double.valueOf(d2), Double.valueOf(d1),
                        Integer.valueOf(i), urlEncode(s));
                placesearchresult1 = parseNearbyResults(fetchJson(url));
            } while (PlaceStatus.UNKNOWN_ERROR == placesearchresult1.getStatusCode());
            if ((!PluginUtils.isGingerbreadOrLater() || PluginUtils.isGingerbreadOrLater() && Geocoder.isPresent())
                    && PlaceStatus.OK != placesearchresult1.getStatusCode()) {
                (new Object[1])[0] = placesearchresult1.getStatusCode().toString();
                placesearchresult1 = geocodeByName(context, s);
            }
        } catch (JSONException jsonexception) {
            placesearchresult1 = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
        } catch (IOException ioexception) {
            placesearchresult1 = new PlaceSearchResult(PlaceStatus.NETWORK_ERROR, (byte) 0);
        }
        return placesearchresult1;
    }

    private static PlaceDetails toPlaceResult(Address address) {
        if (address == null){
            throw new IllegalArgumentException("addr cannot be null");
        }
        ArrayList arraylist = new ArrayList();
        if (address.getMaxAddressLineIndex() >= 0)
            arraylist.add(address.getAddressLine(0));
        arraylist.add(address.getThoroughfare());
        arraylist.add(address.getFeatureName());
        arraylist.add(address.getLocality());
        Iterator iterator;
        String s = null;
        /* Takes the first non-empty candidate */
        for (iterator = arraylist.iterator(); iterator.hasNext();) {
            String s1 = (String)iterator.next();
            if (!TextUtils.isEmpty(s1)) {
                s = s1;
                break;
            }
        }
        String s2 = s;

        if (s2 == null)
            s2 = address.toString();
        // Degrees become rounded micro-degrees. Example: 37.4220004 becomes 37422000.
        return new PlaceDetails(null, s2, (int) Math.round(address.getLatitude() * 1e6D),
                (int) Math.round(address.getLongitude() * 1e6D), (byte) 0);
    }

    /**
     * getDir creates the directory when needed. A non-directory in its place is deleted, and the
     * method throws if that deletion fails.
     */
    public static File getTempDirectory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        } else {
            File file = context.getDir("temp", 0);
            if (!file.isDirectory() && !file.delete())
                throw new RuntimeException("Temp directory is a file and it cannot be deleted/reinitialized");
            return file;
        }
    }

    /**
     * Returns null when external cache storage is missing, unreadable or unwritable, when a file
     * blocking the path cannot be deleted, or when mkdir fails. With flag false, the path is
     * returned without creating anything.
     */
    public static File getExternalSubDirectory(Context context, String s, boolean flag) {
        File file3 = null;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException("subDirectory cannot be null or empty");
        }
        File file = context.getExternalCacheDir();
        if (file != null && file.canRead() && file.canWrite()) {
            File cacheSubDirectory = new File(file, s);
            if (flag) {
                if (cacheSubDirectory.isFile()) {
                    boolean deleteSuccess = cacheSubDirectory.delete();
                    (new Object[1])[0] = Boolean.valueOf(deleteSuccess);
                    if (!deleteSuccess)
                        return file3;
                }
                if (cacheSubDirectory.exists()) {
                    (new Object[1])[0] = cacheSubDirectory.getAbsolutePath();
                    file3 = cacheSubDirectory;
                } else if (cacheSubDirectory.mkdir()) {
                    (new Object[1])[0] = cacheSubDirectory.getAbsolutePath();
                    file3 = cacheSubDirectory;
                }
            } else {
                file3 = cacheSubDirectory;
            }
        }

        return file3;
    }

    /**
     * Decodes with Base64 flag 0, the same as serializeToString. I/O failures are rethrown
     * unchecked.
     */
    public static Serializable deserializeObject(String s) throws ClassNotFoundException {
        Serializable serializable;
        ObjectInputStream objectinputstream = null;
        try {
            objectinputstream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, 0)));
            serializable = (Serializable) objectinputstream.readObject();
        } catch (IOException ioexception) {
            throw new RuntimeException(ioexception);
        } finally {
            if (objectinputstream != null)
                try {
                    objectinputstream.close();
                } catch (IOException ioexception) {
                    throw new RuntimeException(ioexception);
                }
        }
        return serializable;
    }

    /**
     * A null title gives "". With a breadcrumb extra, the result is the formatted breadcrumb,
     * separator and title. Any failure while formatting gives "".
     */
    public static CharSequence getBreadcrumbTitle(Context context, Intent intent, String s) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        String result = s;
        if (result == null) {
             result = "";
             return result;
        } else if (intent != null)
            try {
                String s2 = intent.getStringExtra("com.soldevo.locale.intent.extra.BREADCRUMB");
                if (s2 != null)
                    result = context.getString(ResourceIds.soldevo_locale_breadcrumb_format, s2, context.getString(ResourceIds.soldevo_locale_breadcrumb_separator), s);
                return result;
            } catch (Exception exception) {
                return "";
            }
        else
         return  result;
    }

    /**
     * Only public methods are found, through getMethod. An exception thrown by the target arrives
     * as the cause of the InvocationTargetException wrapped here.
     */
    public static Object invokeMethod(Object obj, String s, Class aclass[], Object aobj[]) {
        Class afromName = null;
        if (obj != null)
            afromName = obj.getClass();
        Class clazz = afromName;
        if (clazz == null) {
            try {
                Class class1 = Class.forName(null);
                clazz = class1;
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new RuntimeException(classnotfoundexception);
            }
        }
        try {
            return clazz.getMethod(s, aclass).invoke(obj, aobj);
        } catch (NoSuchMethodException nosuchmethodexception) {
            throw new RuntimeException(nosuchmethodexception);
        } catch (IllegalAccessException illegalaccessexception) {
            throw new RuntimeException(illegalaccessexception);
        } catch (InvocationTargetException invocationtargetexception) {
            throw new RuntimeException(invocationtargetexception);
        }
    }

    public static String serializeToString(Serializable serializable) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        ObjectOutputStream objectoutputstream = null;
        try {
            objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
            objectoutputstream.writeObject(serializable);
        } catch (IOException ioexception) {
            throw new RuntimeException(ioexception);
        } finally {
            if (objectoutputstream != null)
                try {
                    objectoutputstream.close();
                } catch (IOException ioexception1) {
                    throw new RuntimeException(ioexception1);
                }
        }
        // Encoded only after the stream is closed in the finally block, for the same reason: until
        // then the ObjectOutputStream may still hold buffered bytes.
        return Base64.encodeToString(bytearrayoutputstream.toByteArray(), 0);
    }

    public static void putLongPreference(Context context, String s, String s1, long l) {
        // getPreferences validates the file name before the key is checked. Only the installation
        // file accepts long keys, and only the two listed in throwIfInvalidPreferenceKey.
        SharedPreferences.Editor editor = getPreferences(context, s).edit();
        throwIfInvalidPreferenceKey(s, s1);
        editor.putLong(s1, l);
        applyEditor(editor);
        requestBackup(context, s);
    }

    public static void putBooleanPreference(Context context, String s, String s1, boolean flag) {
        // Keys are checked against the allow list for the file. Writes to the main file also
        // request a backup.
        SharedPreferences.Editor editor = getPreferences(context, s).edit();
        validateSecurePreferenceKey(s, s1);
        editor.putBoolean(s1, flag);
        applyEditor(editor);
        requestBackup(context, s);
    }

    /**
     * apply() exists from API 9 and writes asynchronously. Older platforms fall back to the
     * synchronous commit().
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (PluginUtils.isGingerbreadOrLater())
            editor.apply();
        else
            editor.commit();
    }

    /**
     * All three views are checked before any ID changes, so a missing one leaves every ID
     * untouched.
     */
    public static void assignViewIds(View view) {
        if (view == null) {
            throw new IllegalArgumentException("view cannot be null");
        }
        View view1 = view.findViewById(com.soldevo.locale.R.id.empty);
        View view2 = view.findViewById(com.soldevo.locale.R.id.content);
        View view3 = view.findViewById(com.soldevo.locale.R.id.loading);
        if (view1 == null) {
            throw new IllegalArgumentException("view is missing a view with ID R.id.empty");
        }
        if (view2 == null)
            throw new IllegalArgumentException("view is missing a view with ID R.id.content");
        if (view3 == null) {
            throw new IllegalArgumentException("view is missing a view with ID R.id.loading");
        } else {
            view1.setId(0xff0001);
            view2.setId(0xff0003);
            view3.setId(0xff0002);
            return;
        }
    }

    /**
     * Anonymous classes have an empty simple name, so the text after the last dot of the full name
     * is used. Output looks like "Foo{1a2b3c", with the brace left open.
     */
    public static void appendObjectSummary(Object obj, StringBuilder stringbuilder) {
        if (obj == null) {
            stringbuilder.append("null");
            return;
        }
        String s = obj.getClass().getSimpleName();
        if (s == null || s.length() <= 0) {
            s = obj.getClass().getName();
            int i = s.lastIndexOf('.');
            if (i > 0)
                s = s.substring(i + 1);
        }
        stringbuilder.append(s);
        stringbuilder.append('{');
        stringbuilder.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    public static void validatePreferenceKey(String s, String s1) {
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    s1, s
            }));
        }
        if ("com.soldevo.locale.preferences.installation".equals(s)) {
            Object obj = s1;
            if ("C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW".equals(obj))
                return;
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    obj, s
            }));
        } else {
            return;
        }
    }

    public static void sortLocations(List us) {
        if(us != null){
            // Every element is validated before sorting, so the comparator never sees a null
            // element or a null location. The list is sorted in place.
            for (LocationFix item : (List<LocationFix>) us) {
                if (item != null) {
                    if (item.getLocation() == null) {
                        throw new IllegalArgumentException("locationsToSort cannot contain results with null locations");
                    }
                } else {
                    throw new IllegalArgumentException("locationsToSort cannot contain null elements");
                }
            }
            Collections.sort(us, new DecayedAccuracyComparator());
        } else {
            throw new IllegalArgumentException("locationsToSort cannot be null");
        }
    }

    public static boolean setupActionBar(Activity activity, Menu menu) {
        final MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.soldevo_locale_help_save_dontsave, menu);

        if (PluginUtils.isHoneycombOrLater()) {
            final ActionBar actionBar = activity.getActionBar();
            // An existing subtitle is kept. Otherwise the activity's label, with the breadcrumb
            // prefix, becomes the subtitle.
            if (TextUtils.isEmpty(actionBar.getSubtitle())) {
                try {
                    final PackageManager packageManager = activity.getPackageManager();
                    final ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(activity.getApplicationContext(), activity.getClass().getName()), 0);
                    CharSequence label = null;
                    if (0 == activityInfo.labelRes && activityInfo.nonLocalizedLabel != null) {
                        label = activityInfo.nonLocalizedLabel;
                    } else if (0 != activityInfo.labelRes) {
                        label = packageManager.getText(activity.getPackageName(), activityInfo.labelRes, activityInfo.applicationInfo);
                    } else {
                         label = null;
                    }
                    if (!TextUtils.isEmpty(label))
                        actionBar.setSubtitle(getBreadcrumbTitle(activity, activity.getIntent(), label.toString()));
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
        }
        if (PluginUtils.isIceCreamSandwichOrLater()) {
            activity.getActionBar().setIcon(R.drawable.ic_launcher);
            // Every activity except the home activity shows the up affordance.
            if (activity.getClass() != LocaleHomeActivity.class) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else if (PluginUtils.isHoneycombOrLater()) {
            activity.getActionBar().setDisplayUseLogoEnabled(true);
        }
return true;
    }

    public static boolean handleMenuItem(Activity activity, MenuItem menuitem) {
        boolean flag = true;
        int i = menuitem.getItemId();
        if (PluginUtils.isHoneycombOrLater() && activity.getClass() != LocaleHomeActivity.class && menuitem.getItemId() == android.R.id.home)
            activity.finish();
        else if (R.id.soldevo_locale_menu_dontsave == i) {
            // 0 is Activity.RESULT_CANCELED, so "don't save" reports cancellation. "Save" finishes
            // without setting a result here.
            activity.setResult(0);
            activity.finish();
        } else if (R.id.soldevo_locale_menu_help == i) {
              // Help URL is the help base, the activity's simple class name and ".html", for
              // example ".../TimeConditionActivity.html".
              activity.startActivity(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("%s%s%s", new Object[]{
                        ServiceEndpoints.getHelpUrl(activity.getApplicationContext()), activity.getClass().getSimpleName(), ".html"
                }))));
        } else if (R.id.soldevo_locale_menu_save == i)
            activity.finish();
        else
            flag = false;

        // false lets other handlers process items not listed here.
        return flag;
    }

    public static boolean getPreferenceBoolean(Context context, String s, String s1) {
        SharedPreferences sharedpreferences = getPreferences(context, s);
        validateSecurePreferenceKey(s, s1);
        // A key never written reads as false.
        return sharedpreferences.getBoolean(s1, false);
    }

    public static boolean clearCorruptExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            return clearCorruptBundle(bundle);
        } else {
            return false;
        }
    }

    public static boolean clearCorruptBundle(Bundle bundle) {
        boolean flag = false;
        if (bundle != null) {
            try {
                // containsKey forces the Bundle to unparcel. A failure there means its contents
                // cannot be read, so the bundle is cleared. The method returns true only when it
                // cleared something.
                bundle.containsKey(null);
            } catch (Exception exception) {
                bundle.clear();
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Both null counts as equal, one null does not. Key sets must match exactly, nested bundles
     * compare recursively, and arrays must share a component type.
     */
    public static boolean bundlesEqual(Bundle bundle, Bundle bundle1) {
        boolean flag;
        if (bundle == null || bundle1 == null) {
            flag = bundle == null && bundle1 == null;
            return flag;
        }

        Set<String> set =  bundle.keySet();
        Set<String> set1 = bundle1.keySet();
            (new Object[2])[0] = set;
            (new Object[2])[1] = set1;
            if (!set.equals(set1)) return false;

        Iterator iterator = set.iterator();
        while (iterator.hasNext())  {
            String s = (String)iterator.next();
            Object obj = bundle.get(s);
            Object obj1 = bundle1.get(s);
            if (obj == null && obj1 != null || obj != null && obj1 == null) {
                (new Object[1])[0] = s;
                return false;
            }

            if (obj == null && obj1 == null) {
                (new Object[1])[0] = s;
            } else if (obj instanceof Bundle && obj1 instanceof Bundle) {
                    (new Object[1])[0] = s;
                    flag = bundlesEqual((Bundle)obj, (Bundle)obj1);
                if (!flag) {
                    (new Object[1])[0] = s;
                    return false;
                }

                (new Object[1])[0] = s;
            } else {
                Class class1 = obj.getClass();
                Class class2 = obj1.getClass();
                if (class1.isArray() && class2.isArray()) {
                    (new Object[1])[0] = s;
                    Class class4 = class1.getComponentType();
                    Class class5 = class2.getComponentType();
                    if (class4.equals(class5)) {
                        (new Object[1])[0] = s;
                        if (class4.isPrimitive()) {
                        (new Object[2])[0] = s;
                        (new Object[2])[1] = class4.toString();
                            // Reflection picks the primitive overload, for example
                            // Arrays.equals(int[], int[]), from the runtime array class.
                            Boolean result = (Boolean)ReflectionUtils.invokeStatic(Arrays.class, "equals", new Class[] {
                                class1, class1
                            }, new Object[] {
                                obj, obj1
                            });
                            if (result) {
                                (new Object[3])[0] = s;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    class1
                                }, new Object[] {
                                    obj
                                });
                            (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    class1
                            }, new Object[] {
                                   obj
                            });
                            } else {
                                (new Object[3])[0] = s;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        class1
                                }, new Object[] {
                                        obj
                                });
                                (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        class1
                                }, new Object[] {
                                        obj
                                });
                                return false;
                            }
                        } else {
                        (new Object[2])[0] = s;
                        (new Object[2])[1] = class4.toString();
                             Boolean result = (Boolean)ReflectionUtils.invokeStatic(Arrays.class, "deepEquals", new Class[] {
                                     Object[].class, Object[].class
                            }, new Object[] {
                                   obj, obj1
                            });
                            if (result) {
                             (new Object[3])[0] = s;
                            (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    Object[].class
                            }, new Object[] {
                                    obj
                            });
                            (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    Object[].class
                            }, new Object[] {
                                    obj
                            });
                            } else {
                                (new Object[3])[0] = s;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        Object[].class
                                }, new Object[] {
                                        obj
                                });
                                (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        Object[].class
                                }, new Object[] {
                                        obj
                                });
                                return false;
                            }
                        }
                    } else {
                        (new Object[3])[0] = s;
                        (new Object[3])[1] = class4.toString();
                    (new Object[3])[2] = class5.toString();
                        return false;
                    }
                } else if (!obj.equals(obj1) || !obj1.equals(obj)) {
                    (new Object[3])[0] = s;
                    (new Object[3])[1] = obj.toString();
                    (new Object[3])[2] = obj1.toString();
                    return false;
                } else {
                    (new Object[3])[0] = s;
                    (new Object[3])[1] = obj.toString();
                    (new Object[3])[2] = obj1.toString();
                }
            }
        }
            return true;
    }

    public static boolean isWithinTarget(StrictLocation targetLocation, StrictLocation currentLocation) {
        boolean flag = true;

        if (targetLocation == null) {
            throw new IllegalArgumentException("targetLocation cannot be null");
        }
        if (currentLocation == null) {
            throw new IllegalArgumentException("currentLocation cannot be null");
        }
        float f = currentLocation.getRadius();
        float f1 = targetLocation.getRadius();
        float sBrightness = targetLocation.distanceTo(currentLocation);
        (new Object[8])[0] = Double.valueOf(targetLocation.getLatitude());
        (new Object[8])[1] = Double.valueOf(targetLocation.getLongitude());
        (new Object[8])[2] = Float.valueOf(targetLocation.getRadius());
        (new Object[8])[3] = Float.valueOf(getAdjustedRadius(f1, sBrightness));
        (new Object[8])[4] = Float.valueOf(sBrightness);
        (new Object[8])[5] = Double.valueOf(currentLocation.getLatitude());
        (new Object[8])[6] = Double.valueOf(currentLocation.getLongitude());
        (new Object[8])[7] = Float.valueOf(currentLocation.getRadius());
        // Inside means the distance is within the target radius and the fix's own radius is within
        // the adjusted radius. Example: r = 100, d = 50 gives 180, so a fix of radius 150 counts
        // and one of 200 does not.
        if (Float.compare(sBrightness, f1) > 0 || Float.compare(f, getAdjustedRadius(f1, sBrightness)) > 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * Depth first, stopping at the first failure, so part of the tree may already be gone. A
     * missing file returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        if (file.exists() && file.isDirectory())
            for (String s : file.list()) {
                if (!deleteRecursively(new File(file, s)))
                    return false;
            }

        return file.delete();
    }

    public static boolean moveFileSafely(File from, File to) {
        boolean sBrightness = false;
        if (from == null) {
            throw new IllegalArgumentException("from cannot be null");

        } else if (to == null) {

            throw new IllegalArgumentException("to cannot be null");
        }
            try {
                FileLock lock = null;
                // Mode "rws" creates the destination if absent. The lock on it is held across the
                // rename.
                final RandomAccessFile file = new RandomAccessFile(to, "rws");
                final FileChannel channel = file.getChannel();
                try {
                    lock = channel.lock();
                    sBrightness = from.renameTo(to);
                } finally {
                    // Lock and file are released even if renameTo throws. I/O errors make the
                    // method return false.
                    if (lock != null)
                        lock.release();
                    file.close();
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }
        return sBrightness;
    }

    /**
     * Migrates one stored condition or setting across versions i to j. type selects the component
     * map and must be 0 or 1. A branch matches on both the activity class and the package. Returns
     * null when nothing applies, and otherwise rows with package, activity_class, blurb and
     * serialized_bundle.
     */
    public static ContentValues[] upgradeComponentValues(Context context, int type, String s, String s1, String s2, Bundle bundle, int i,
                                                  int j) throws BundleException, NotSerializableException, ClassNotFoundException {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (type != 0 && 1 != type) {
            throw new IllegalArgumentException("invalid type");
        }
        if (s == null) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        if (s1 == null) {
            throw new IllegalArgumentException("activityClassName cannot be null");
        }
        if (bundle == null) {
            throw new IllegalArgumentException("toUpgrade cannot be null");
        }
        if (i > j) {
            throw new IllegalArgumentException("oldVersion cannot be greater than newVersion");
        }
        Logger.info("Upgrading component packageName=%s, activityClassName=%s, blurb=%s, toUpgrade=%s, oldVersion=%d, newVersion=%d", new Object[] {
                s, s1, s2, bundleToString(bundle), Integer.valueOf(i), Integer.valueOf(j)
        });
        ContentValues contentvalues[] = null;
        if (BatteryConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Battery condition");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues1 = new ContentValues(5);
                contentvalues1.put("package", s);
                contentvalues1.put("activity_class", s1);
                contentvalues1.put("blurb", s2);
                Bundle bundle1 = new Bundle();
                bundle1.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", bundle.getInt("com.soldevo.locale.condition.battery.extra.TYPE"));
                if (bundle.containsKey("com.soldevo.locale.condition.battery.extra.LEVEL"))
                    bundle1.putInt("com.soldevo.locale.condition.battery.extra.INT_LEVEL", bundle.getInt("com.soldevo.locale.condition.battery.extra.LEVEL"));
                contentvalues1.put("serialized_bundle", serializeBundle(bundle1));
                contentvalues = (new ContentValues[] {
                        contentvalues1
                });
            }
        } else if (BluetoothSettingActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Bluetooth setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues2 = new ContentValues(5);
                contentvalues2.put("package", s);
                contentvalues2.put("activity_class", s1);
                contentvalues2.put("blurb", s2);
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", bundle.getBoolean("com.soldevo.locale.setting.network.BLUETOOTH"));
                contentvalues2.put("serialized_bundle", serializeBundle(bundle2));
                contentvalues = (new ContentValues[] {
                        contentvalues2
                });
            }
        } else if (CalendarConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Calendar condition");
            contentvalues = upgradeContactValues(context, s, s1, s2, bundle, i, j);
        } else if (ContactConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Caller condition");
            contentvalues = upgradeContactValues(context, s, s1, s2, bundle, i, j);
        } else if (("com.soldevo.locale.ui.activities.BrightnessSettingActivity".equals(s1) || DisplayBrightnessSettingActivity.class.getName().equals(s1)) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Display Brightness setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues3 = new ContentValues(5);
                contentvalues3.put("package", s);
                contentvalues3.put("activity_class", s1);
                contentvalues3.put("blurb", s2);
                Bundle bundle3 = new Bundle();
                bundle3.putBoolean("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS", bundle.getBoolean("com.soldevo.locale.setting.brightness.EXTRA_AUTOBRIGHTNESS"));
                if (bundle.containsKey("com.soldevo.locale.setting.brightness.EXTRA_BRIGHTNESS"))
                    bundle3.putInt("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS", bundle.getInt("com.soldevo.locale.setting.brightness.EXTRA_BRIGHTNESS"));
                contentvalues3.put("serialized_bundle", serializeBundle(bundle3));
                contentvalues = (new ContentValues[] {
                        contentvalues3
                });
            }
            // This second stage must follow the 1999 stage. It reads that stage's output when
            // present and the caller's bundle otherwise, so both stages apply in one call when the
            // version range spans both.
            if (i < 3005 && j >= 3005) {
                ContentValues contentvalues5 = null;
                Bundle bundle4 = null;
                if (contentvalues != null) {
                    contentvalues5 = contentvalues[0];
                    bundle4 = deserializeBundle(contentvalues[0].getAsByteArray("serialized_bundle"));
                } else {
                    bundle4 = bundle;
                    contentvalues5 = new ContentValues(5);
                    contentvalues = (new ContentValues[] {
                            contentvalues5
                    });
                }
                Bundle bundle7 = new Bundle();
                // The old key wins when present. Otherwise the new key is copied through, and
                // getBoolean gives false when that key is absent too.
                if (bundle4.containsKey("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS"))
                    bundle7.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", bundle4.getBoolean("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
                else
                    bundle7.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", bundle4.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
                if (bundle4.containsKey("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS"))
                    bundle7.putInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", bundle4.getInt("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS"));
                if (bundle4.containsKey("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"))
                    bundle7.putInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", bundle4.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"));
                contentvalues5.put("package", s);
                // The stored activity class is rewritten to the current class name. This also
                // covers rows saved under the old BrightnessSettingActivity name.
                contentvalues5.put("activity_class", DisplayBrightnessSettingActivity.class.getName());
                contentvalues5.put("blurb", s2);
                contentvalues5.put("serialized_bundle", serializeBundle(bundle7));
            }
        } else if (("com.soldevo.locale.ui.activities.ScreenTimeoutSettingActivity".equals(s1) || DisplaySleepSettingActivity.class.getName().equals(s1)) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Display Sleep setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues4 = new ContentValues(5);
                contentvalues4.put("package", s);
                contentvalues4.put("activity_class", s1);
                contentvalues4.put("blurb", s2);
                Bundle bundle5 = new Bundle();
                bundle5.putInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.displaytimeout.EXTRA_TIMEOUT"));
                contentvalues4.put("serialized_bundle", serializeBundle(bundle5));
                contentvalues = (new ContentValues[] {
                        contentvalues4
                });
            }
            // Same two-stage order as brightness. The bundle is replaced with the stage-1 output
            // when stage 1 ran.
            if (i < 3005 && j >= 3005) {
                Bundle bundle6 = new Bundle();
                if (contentvalues != null)
                    bundle = deserializeBundle(contentvalues[0].getAsByteArray("serialized_bundle"));
                // Work is done only if the old timeout key is present or the row still uses an old
                // class name. A row already on DisplaySleepSettingActivity without the old key is
                // left as is.
                if (bundle.containsKey("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT") || !DisplaySleepSettingActivity.class.getName().equals(s1)) {
                    if (bundle.containsKey("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"))
                        if (1200000L == (long)bundle.getInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"))
                            bundle6.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", 1800000);
                        else
                            bundle6.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"));
                    else
                        bundle6.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT"));
                    ContentValues contentvalues8 = new ContentValues(5);
                    contentvalues8.put("package", s);
                    contentvalues8.put("activity_class", DisplaySleepSettingActivity.class.getName());
                    contentvalues8.put("blurb", s2);
                    contentvalues8.put("serialized_bundle", serializeBundle(bundle6));
                    if (contentvalues == null)
                        contentvalues = new ContentValues[1];
                    contentvalues[0] = contentvalues8;
                }
            }
        } else if (LocationConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Location condition");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues6 = new ContentValues(5);
                contentvalues6.put("package", s);
                contentvalues6.put("activity_class", s1);
                contentvalues6.put("blurb", s2);
                Bundle bundle8 = new Bundle();
                bundle8.putInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6", bundle.getInt("com.soldevo.locations.intent.extra.LATITUDE"));
                bundle8.putInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6", bundle.getInt("com.soldevo.locations.intent.extra.LONGITUDE"));
                // The radius moves from float to int by rounding. Example: 150.6 becomes 151.
                bundle8.putInt("com.soldevo.locale.condition.location.extra.INT_RADIUS", Math.round(bundle.getFloat("com.soldevo.locations.intent.extra.RADIUS")));
                contentvalues6.put("serialized_bundle", serializeBundle(bundle8));
                contentvalues = (new ContentValues[] {
                        contentvalues6
                });
            }
        } else if ("com.soldevo.locale.setting.media_volume.EditActivity".equals(s1) && "com.soldevo.locale.setting.media_volume".equals(s)) {
            Logger.debug("Upgrading Media Volume setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues7 = new ContentValues(5);
                contentvalues7.put("package", context.getPackageName());
                contentvalues7.put("activity_class", VolumeMediaSettingActivity.class.getName());
                contentvalues7.put("blurb", s2);
                if (bundle.containsKey("com.soldevo.locale.setting.MEDIA_VOLUME")) {
                    Bundle bundle9 = new Bundle();
                    AudioManager audiomanager1 = (AudioManager)context.getSystemService("audio");
                    // Stream 3 is AudioManager.STREAM_MUSIC. The stored level is capped to this
                    // device's maximum. Example: 15 with a maximum of 10 gives 10.
                    int k = audiomanager1.getStreamMaxVolume(3);
                    int l = bundle.getInt("com.soldevo.locale.setting.MEDIA_VOLUME");
                    if (l > k)
                        l = k;
                    bundle9.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME", l);
                    bundle9.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX", k);
                    bundle = bundle9;
                }
                contentvalues7.put("serialized_bundle", serializeBundle(bundle));
                contentvalues = (new ContentValues[] {
                        contentvalues7
                });
            }
        } else if (OrientationConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Orientation condition");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues9 = new ContentValues(5);
                contentvalues9.put("package", s);
                contentvalues9.put("activity_class", s1);
                contentvalues9.put("blurb", s2);
                Bundle bundle10 = new Bundle();
                bundle10.putInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE", bundle.getInt("com.soldevo.locale.condition.orientation.extra.ORIENTATION"));
                contentvalues9.put("serialized_bundle", serializeBundle(bundle10));
                contentvalues = (new ContentValues[] {
                        contentvalues9
                });
            }
        } else if (RingtoneSettingActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Ringtone setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues10 = new ContentValues(5);
                contentvalues10.put("package", s);
                contentvalues10.put("activity_class", s1);
                contentvalues10.put("blurb", s2);
                Bundle bundle11 = new Bundle();
                bundle11.putString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", bundle.getString("com.soldevo.locale.setting.ringtone.RINGTONE_URI"));
                contentvalues10.put("serialized_bundle", serializeBundle(bundle11));
                contentvalues = (new ContentValues[] {
                        contentvalues10
                });
            }
            // The name extra is filled from the blurb only when missing. A copy is made when stage
            // 1 did not run, so the caller's bundle is not modified.
            if (i < 3005 && j >= 3005) {
                Bundle bundle12;
                if (contentvalues == null)
                    bundle12 = new Bundle(bundle);
                else
                    bundle12 = deserializeBundle(contentvalues[0].getAsByteArray("serialized_bundle"));
                if (!bundle12.containsKey("com.soldevo.locale.setting.ringtone.extra.STRING_NAME")) {
                    bundle12.putString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME", s2);
                    if (contentvalues != null) {
                        contentvalues[0].put("serialized_bundle", serializeBundle(bundle12));
                    } else {
                        ContentValues contentvalues11 = new ContentValues(5);
                        contentvalues11.put("package", s);
                        contentvalues11.put("activity_class", s1);
                        contentvalues11.put("blurb", s2);
                        contentvalues11.put("serialized_bundle", serializeBundle(bundle12));
                        contentvalues = (new ContentValues[] {
                                contentvalues11
                        });
                    }
                }
            }
        } else if ("com.soldevo.locale.setting.shortcut.PickShortcut".equals(s1) && "com.soldevo.locale.setting.shortcut".equals(s)) {
            Logger.debug("Upgrading Shortcut setting");
            // Both the package and the class extras must be present; otherwise no row is produced
            // for this component.
            if (i < 3005 && j >= 3005 && bundle.containsKey("com.soldevo.locale.setting.shortcut.extra.PACKAGE") && bundle.containsKey("com.soldevo.locale.setting.shortcut.extra.CLASS")) {
                ContentValues contentvalues12 = new ContentValues(5);
                contentvalues12.put("package", context.getPackageName());
                contentvalues12.put("activity_class", ShortcutSettingActivity.class.getName());
                contentvalues12.put("blurb", s2);
                Bundle bundle13 = new Bundle();
                bundle13.putString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE", bundle.getString("com.soldevo.locale.setting.shortcut.extra.PACKAGE"));
                bundle13.putString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS", bundle.getString("com.soldevo.locale.setting.shortcut.extra.CLASS"));
                bundle13.putString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE", "app");
                contentvalues12.put("serialized_bundle", serializeBundle(bundle13));
                contentvalues = (new ContentValues[] {
                        contentvalues12
                });
            }
        } else if (TimeConditionActivity.class.getName().equals(s1) && context.getPackageName().equals(s))  {
            Logger.debug("Upgrading Time condition");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues13 = new ContentValues(5);
                contentvalues13.put("package", s);
                contentvalues13.put("activity_class", s1);
                contentvalues13.put("blurb", s2);
                Bundle bundle14 = new Bundle();
                bundle14.putInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", (int)bundle.getLong("com.soldevo.locale.condition.time.extra.START_MILLIS"));
                bundle14.putInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", (int)bundle.getLong("com.soldevo.locale.condition.time.extra.END_MILLIS"));
                bundle14.putBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS", bundle.getBooleanArray("com.soldevo.locale.condition.time.extra.DAYS"));
                contentvalues13.put("serialized_bundle", serializeBundle(bundle14));
                contentvalues = (new ContentValues[] {
                        contentvalues13
                });
            }
        } else if (VolumeSettingActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Volume setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues14 = new ContentValues(5);
                contentvalues14.put("package", s);
                contentvalues14.put("activity_class", s1);
                contentvalues14.put("blurb", s2);
                Bundle bundle15 = new Bundle();
                AudioManager audiomanager = (AudioManager)context.getSystemService("audio");
                // Without a stored maximum, the device's current ring-stream maximum is used and
                // the stored level is capped to it. With a stored maximum, both values are copied
                // without capping.
                if (!bundle.containsKey("com.soldevo.locale.setting.RINGER_VOLUME_MAX")) {
                    int i1 = audiomanager.getStreamMaxVolume(2);
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX", i1);
                    if (bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME") > i1)
                        bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", i1);
                    else
                        bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME"));
                } else {
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME"));
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME_MAX"));
                }
                if (!bundle.containsKey("com.soldevo.locale.setting.NOTIFICATION_VOLUME_MAX")) {
                    int k1 = audiomanager.getStreamMaxVolume(5);
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX", k1);
                    if (bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME") > k1)
                        bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", k1);
                    else
                        bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME"));
                } else {
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME"));
                    bundle15.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME_MAX"));
                }
                bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE", bundle.getBoolean("com.soldevo.locale.setting.RINGER_VIBRATE"));
                bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE", bundle.getBoolean("com.soldevo.locale.setting.NOTIFICATION_VIBRATE"));
                if (!bundle.containsKey("com.soldevo.locale.setting.volume.ADVANCED")) {
                    // Compares volumes as fractions of each stream's maximum. Example: ringer 3 of
                    // 7 against notification 5 of 7 differs, so advanced mode is set.
                    float f = (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME") / (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX");
                    float f4 = (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME") / (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX");
                    if (Float.compare(f, f4) != 0 || bundle15.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE") != bundle15.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"))
                        bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", true);
                    else
                        bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", false);
                } else {
                    bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", bundle.getBoolean("com.soldevo.locale.setting.volume.ADVANCED"));
                }
                float f1 = (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME") / (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX");
                float f5 = (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME") / (float)bundle15.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX");
                // Runs after the advanced flag is chosen, so equal volume ratios and equal vibrate
                // settings force simple mode even when the old bundle said advanced. Example: 5/7
                // and 5/7 with the same vibrate flags give false.
                if (Float.compare(f1, f5) == 0 && bundle15.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE") == bundle15.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"))
                    bundle15.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", false);
                contentvalues14.put("serialized_bundle", serializeBundle(bundle15));
                contentvalues = (new ContentValues[] {
                        contentvalues14
                });
            }
        } else if (WallpaperSettingActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Wallpaper setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues15 = new ContentValues(5);
                contentvalues15.put("package", s);
                contentvalues15.put("activity_class", s1);
                contentvalues15.put("blurb", s2);
                Bundle bundle16 = new Bundle();
                bundle16.putByteArray("com.soldevo.locale.setting.wallpaper.extra.BYTE_ARRAY_WALLPAPER", bundle.getByteArray("com.soldevo.locale.setting.EXTRA_WALLPAPER"));
                contentvalues15.put("serialized_bundle", serializeBundle(bundle16));
                contentvalues = (new ContentValues[] {
                        contentvalues15
                });
            }
        } else if (WifiSettingActivity.class.getName().equals(s1) && context.getPackageName().equals(s)) {
            Logger.debug("Upgrading Wi-Fi setting");
            if (i < 1999 && j >= 1999) {
                ContentValues contentvalues16 = new ContentValues(5);
                contentvalues16.put("package", s);
                contentvalues16.put("activity_class", s1);
                contentvalues16.put("blurb", s2);
                Bundle bundle17 = new Bundle();
                bundle17.putBoolean("com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE", bundle.getBoolean("com.soldevo.locale.setting.network.WIFI"));
                contentvalues16.put("serialized_bundle", serializeBundle(bundle17));
                contentvalues = (new ContentValues[] {
                        contentvalues16
                });
            }
        }
        // Every row returned must carry all four columns. A branch that forgets one fails here
        // with an AssertionError rather than being stored.
        if (contentvalues != null) {
            ContentValues[] acontentvalues2 = contentvalues;
            int size = acontentvalues2.length;
            for (int i2 = 0; i2 < size; i2++) {
                ContentValues value2 = acontentvalues2[i2];
                if (value2 == null) {
                    throw new AssertionError("result cannot contain null entries");
                }
                if (!value2.containsKey("activity_class")) {
                    throw new AssertionError(String.format("Column %s is missing", "activity_class"));
                }
                if (!value2.containsKey("package")) {
                    throw new AssertionError(String.format("Column %s is missing", "package"));
                }
                if (!value2.containsKey("serialized_bundle")) {
                    throw new AssertionError(String.format("Column %s is missing", "serialized_bundle"));
                }
                if (!value2.containsKey("blurb")) {
                    throw new AssertionError(String.format("Column %s is missing", "blurb"));
                }
            }
        }
        if (null != contentvalues) {
            ContentValues acontentvalues1[] = contentvalues;
            int j2 = acontentvalues1.length;
            for (int k2 = 0; k2 < j2; k2++) {
                ContentValues contentvalues2 = acontentvalues1[k2];
                String s3 = contentvalues2.getAsString("package");
                String s4 = contentvalues2.getAsString("activity_class");
                Bundle bundle18 = deserializeBundle(contentvalues2.getAsByteArray("serialized_bundle"));
                // Each upgraded bundle is round-tripped through deserialization and checked by its
                // registered component, if any. checkBundle can therefore abort the whole upgrade
                // with a BundleException.
                PluginComponent plugincomponent = (PluginComponent) LocaleApplication.getManager(context).getPlugins(type).get(PluginComponent.flattenName(s3, s4));
                if (plugincomponent != null)
                    plugincomponent.checkBundle(bundle18);
                Logger.debug("Upgraded ContentValues are: %s", new Object[] {
                        contentvalues2
                });
                Logger.debug("Upgraded Bundle is: %s", new Object[] {
                        bundleToString(bundle18)
                });
            }

        }
        return contentvalues;
    }

    /**
     * Shared by the calendar and contact conditions, and acts only when the range crosses 1999;
     * otherwise returns null. A group yields one row per lookup key found. An empty group yields
     * an empty array, not null.
     */
    private static ContentValues[] upgradeContactValues(Context context, String s, String s1, String s2, Bundle bundle, int l, int i1)
            throws NotSerializableException {
        ContentValues contentvalues[] = null;
        if (l < 1999 && i1 >= 1999) {
        if (bundle.getBoolean("com.soldevo.locale.condition.contact.extra.IS_GROUP")) {
        (new Object[1])[0] = bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID");
            ArrayList arraylist = new ArrayList();
            Cursor cursor = null;
            try {
                String s3;
                    s3 = String.format("%s = ?", "data1");
                // Collects the lookup key of every data row whose data1 column equals the stored
                // id.
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, (new String[] {
                        "lookup"
                }), s3, (new String[] {
                        bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID")
                }), null);
                int j2 = cursor.getColumnIndexOrThrow("lookup");
                if (cursor.moveToFirst())
                    do
                        arraylist.add(cursor.getString(j2));
                    while (cursor.moveToNext());
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
                if (arraylist.isEmpty()) {
                    // An empty array still passes the column checks in the caller, because there
                    // are no rows to check.
                    contentvalues = new ContentValues[0];
                } else {
                    contentvalues = new ContentValues[arraylist.size()];
                    for (int k2 = 0; k2 < arraylist.size(); k2++) {
                        ContentValues contentvalues2 = new ContentValues();
                        contentvalues2.put("package", s);
                        contentvalues2.put("activity_class", s1);
                    (new Object[1])[0] = arraylist.get(k2);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", (String) arraylist.get(k2));
                    contentvalues2.put("serialized_bundle", serializeBundle(bundle1));
                    cursor = null;
                    try {
                            cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, (String)arraylist.get(k2)), (new String[] {
                                    "display_name"
                            }), null, null, null);
                        // Each row's blurb is the contact's display name, or the platform's
                        // unknown-name string when the lookup finds nothing.
                        if (cursor.moveToFirst()) {
                                int i3 = cursor.getColumnIndexOrThrow("display_name");
                                contentvalues2.put("blurb", cursor.getString(i3));
                        } else
                            contentvalues2.put("blurb", context.getString(android.R.string.unknownName));
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                    contentvalues[k2] = contentvalues2;
                    }
                }
        } else {
            Bundle bundle2 = new Bundle();
            bundle2.putString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID"));
            ContentValues contentvalues3 = new ContentValues(5);
            contentvalues3.put("package", s);
            contentvalues3.put("activity_class", s1);
        contentvalues3.put("blurb", s2);
            contentvalues3.put("serialized_bundle", serializeBundle(bundle2));
                contentvalues = (new ContentValues[] {
                    contentvalues3
            });
        }}
        return contentvalues;
    }

    /**
     * Returns the position of resource j in array i, or throws NoSuchElementException. The array
     * is recycled even on the early return.
     */
    public static int getTypedArrayIndex(Context context, int i, int j) {
        if (context != null){
            TypedArray typedarray = null;
            try {
                typedarray = context.getResources().obtainTypedArray(i);
                for (int k = 0; k < typedarray.length(); k++)
                    if (typedarray.getResourceId(k, 0) == j)
                        return k;
            } finally {
                if (typedarray != null)
                    typedarray.recycle();
            }
            throw new NoSuchElementException();
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    public static long getPreferenceLong(Context context, String s, String s1) {
        SharedPreferences sharedpreferences = getPreferences(context, s);
        throwIfInvalidPreferenceKey(s, s1);
        // A key never written reads as 0.
        return sharedpreferences.getLong(s1, 0L);
    }

    public static Context getAppContext(Context context){
        if (context != null) {
            if (context instanceof Activity) {
                new Exception();
            } else if (context instanceof Service) {
                new Exception();
            }
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }  Context context1 = context;

        // Falls back to the given context when it has no application context or does not support
        // the call.
        try {
            Context obj = context.getApplicationContext();
            if (obj != null) return obj;
            else return context;
        } catch (UnsupportedOperationException _ex){
            return context1;
        }
    }

    /**
     * Up to 8 matches, with the same seven attempts and one-second sleeps as reverseGeocode, so
     * the call blocks and belongs off the main thread.
     */
    public static PlaceSearchResult geocodeByName(Context context, String s) {
        if(context != null){
        if (s != null) {
            if (!ConnectivityChecker.hasInternet(context)) {
                return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
            }

             Geocoder geocoder = new Geocoder(context, Locale.getDefault());
             List list = null;
             boolean flag = false;
                   for (int k = 0; k < 7; k++) {
                       (new Object[2])[0] = Integer.valueOf(k + 1);
                       (new Object[2])[1] = Integer.valueOf(7);
                       flag = false;
                       try {
                           list = geocoder.getFromLocationName(s, 8);
                        break;
                    } catch (IOException ioexception) {
                        flag = true;
                        SystemClock.sleep(1000);
                    }
                }
                   if (flag)
                     return new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
                   if (list == null || list.isEmpty())
                       return new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);

            (new Object[1])[0] = list.toString();
                   ArrayList arraylist = new ArrayList();
                   Iterator iterator = list.iterator();
                   do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                                      Address address = (Address) iterator.next();
                    if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            arraylist.add(toPlaceResult(address));
                    }
                } while (true);

                    if (arraylist.isEmpty())
                        return new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);
            return new PlaceSearchResult(arraylist, new LinkedList(), (byte) 0);

        } else {
            throw new IllegalArgumentException("query cannot be null");
        }}
        else
            throw new IllegalArgumentException("context cannot be null");

    }

    /**
     * A result missing name, formatted_address or geometry becomes FATAL_ERROR. A non-OK status
     * passes through without parsing.
     */
    private static PlaceSearchResult parseGeocodeResult(JSONObject jsonobject) {
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
           PlaceSearchResult  nstance = null;
            if (PlaceStatus.OK == placestatus) {
                try {
                    final JSONArray jsonarray = jsonobject.getJSONArray("html_attributions");
                    List list = null;
                    if (jsonarray.length() == 0) {
                        list = new LinkedList();
                    } else {
                        list = new LinkedList();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            list.add(jsonarray.getString(i));
                        }
                    }

                    JSONObject jsonobject2 = jsonobject.getJSONObject("result");
                    JSONObject jsonobject3 = jsonobject2.getJSONObject("geometry").getJSONObject("location");
                    List list2 = new LinkedList();
                    list2.add(new PlaceDetails(jsonobject2.getString("name"), jsonobject2.getString("formatted_address"),
                            (int) Math.round(jsonobject3.getDouble("lat") * 1000000D),
                            (int) Math.round(jsonobject3.getDouble("lng") * 1000000D), (byte) 0));
                    nstance = new PlaceSearchResult(list2, list, (byte) 0);
                } catch (JSONException jsonexception) {
                    nstance = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                }
            } else {
                nstance = new PlaceSearchResult(placestatus, (byte) 0);
            }
            return nstance;
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    /**
     * Validates every element first. Then it picks the smallest estimated accuracy at one shared
     * elapsedRealtime, keeping the earlier fix on ties. Fixes must use the elapsedRealtime clock
     * and not be newer than now.
     */
    public static LocationFix findClosestLocation(List resultsToSearch) {
        LocationFix foundResult = null;
        if (resultsToSearch != null) {
            if (!resultsToSearch.isEmpty()) {
                for (Iterator<LocationFix> iterator = resultsToSearch.iterator(); iterator.hasNext(); ) {
                    LocationFix result = iterator.next();
                    if (result != null) {
                        if (result.getLocation() != null) {
                            continue;
                        } else {
                            throw new IllegalArgumentException(
                                    "locationsToSearch cannot contain results with null locations");
                        }
                    }
                    throw new IllegalArgumentException("locationsToSearch cannot contain null elements");

                }

            } else {
                throw new IllegalArgumentException("locationsToSearch cannot be empty");
            }
        } else {
            throw new IllegalArgumentException("locationsToSearch cannot be null");
        }
        long now = SystemClock.elapsedRealtime();
        foundResult = (LocationFix) resultsToSearch.get(0);
        float  minAccuracy = LocaleHelper.estimateAccuracy(foundResult, now);
        final int numResults = resultsToSearch.size();
        for (int i = 1; i < numResults; i++) {
            LocationFix result = (LocationFix) resultsToSearch.get(i);
            float resultAccuracy = LocaleHelper.estimateAccuracy(result, now);
            if (Float.compare(minAccuracy, resultAccuracy) > 0) {
                minAccuracy = resultAccuracy;
                foundResult = result;
            }
        }
        return foundResult;
    }

    private static String urlEncode(String s) {
        try {
            // Form encoding, so spaces become '+'. UTF-8 is always supported, so the catch should
            // not be reached.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            throw new RuntimeException(unsupportedencodingexception);
        }
    }

    /**
     * Each of the two files has its own allow list. Other file names pass here but are rejected by
     * getPreferences, which the callers run first.
     */
    private static void validateSecurePreferenceKey(String s, String s1) {
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            if ("apKKqbl0TqO4wqZXq7joMoOaVPbvMS".equals(s1) || "9I82P41ZBtD6ZwUrQDza07pUiWUO5v".equals(s1) || "taXR0TVF8UFhLtqPlf6NfrkOif6sLL".equals(s1) || "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1".equals(s1) || "wlVCnKrT1qO6vytuM4hVStTnx".equals(s1) || "GgHms2BWvCZ57ZpSHV2xS41jleeYSj".equals(s1))
                return;
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[] {
                    s1, s
            }));
        }
        if ("com.soldevo.locale.preferences.installation".equals(s)) {
            String s2 = s1;
            if ("EFG63nbB6UWZOqSVJwFs6tkieFLZgy".equals(s2) || "GExCrQq8DDtzOxqeKbY5ALjBM9nks4".equals(s2))
                return;
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[] {
                    s2, s
            }));
        } else {
            return;
        }
    }

    /**
     * True when f2 lies in [f - f1, f + f1], inclusive. Example: f = 10, f1 = 2 accepts 8 through
     * 12.
     */
    public static boolean isWithinRange(float f, float f1, float f2) {
        return Float.compare(f - f1, f2) <= 0 && Float.compare(f + f1, f2) >= 0;
    }

    public static boolean isBeyondCombinedRadius(StrictLocation targetLocation, StrictLocation currentLocation) {
        boolean flag = true;
        if (targetLocation == null) {
            throw new IllegalArgumentException("targetLocation cannot be null");
        }
        if (currentLocation ==null) {
            throw new IllegalArgumentException("currentLocation cannot be null");
        }
        float currentRadius =  currentLocation.getRadius();
        float targetRadius = targetLocation.getRadius();
        float distance = targetLocation.distanceTo(currentLocation);
        // Computed even though only the comparison below decides the result. It still throws when
        // the target radius is below 1 or the distance is negative.
        float adjustedRadius = getAdjustedRadius(targetRadius, distance);
        (new Object[8])[0] = Double.valueOf(targetLocation.getLatitude());
        (new Object[8])[1] = Double.valueOf(targetLocation.getLongitude());
        (new Object[8])[2] = Float.valueOf(targetLocation.getRadius());
        (new Object[8])[3] = Float.valueOf(adjustedRadius);
        (new Object[8])[4] = Float.valueOf(distance);
        (new Object[8])[5] = Double.valueOf(currentLocation.getLatitude());
        (new Object[8])[6] = Double.valueOf(currentLocation.getLongitude());
        (new Object[8])[7] = Float.valueOf(currentLocation.getRadius());
        // Returns false when the two circles touch or overlap. Example: radii 30 and 50 at
        // distance 80 counts as not beyond.
        if (Float.compare(distance, currentRadius + targetRadius) <= 0) {
            flag = false;
        }
        return flag;
    }

    /*
     * Format: a version int, then a flag before each entry (1 = another entry follows, 0 = end), the entry type
     * (0 = Serializable, 1 = nested Bundle), the key and the value.
     */
    public static byte[] serializeBundle(Bundle bundle) throws NotSerializableException {
        if (bundle != null) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            ObjectOutputStream objectinputstream = null;
              try {
                objectinputstream = new ObjectOutputStream(bytearrayoutputstream);
                objectinputstream.writeInt(1);
                // Keys are written in sorted order, so the bytes do not depend on the order in
                // which entries were added.
                Set set1 = new TreeSet(new CaseInsensitiveStringComparator());
                set1.addAll(bundle.keySet());
                int i = set1.size();
                if (i == 0) {
                    objectinputstream.writeInt(0);
                } else {
                    objectinputstream.writeInt(1);
                }
                int j = 0;
                Iterator iterator = set1.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    String  key = (String) iterator.next();
                    Object obj = bundle.get(key);
                    (new Object[1])[0] = key;
                    if (obj instanceof Bundle) {
                        objectinputstream.writeInt(1);
                        objectinputstream.writeObject(key);
                        objectinputstream.writeObject(serializeBundle((Bundle) obj));
                    } else {
                           // Null values are allowed and written as type 0. Parcelable and other
                           // non-Serializable values are refused.
                           if (!(obj instanceof Serializable) && obj != null) {
                                  throw new NotSerializableException(String.format("Key \"%s\"'s value %s isn't Serializable.  Only "
                                               + "primitives or objects implementing Serializable can be stored.  "
                                           + "Parcelable is not stable for long-term storage.",
                                   key, bundle.get(key).toString()));
                           }
                          objectinputstream.writeInt(0);
                          objectinputstream.writeObject(key);
                          objectinputstream.writeObject(bundle.get(key));
                    }
                          j++;
                          if (j == i) {
                            objectinputstream.writeInt(0);
                          } else {
                            objectinputstream.writeInt(1);
                           }

                } while (true);
            }catch (NotSerializableException notserializableexception) {
                // Rethrown unwrapped on purpose. NotSerializableException is itself an
                // IOException, so this catch must stay above the IOException catch. Otherwise
                // callers would get a RuntimeException instead of the declared checked type.
                throw notserializableexception;
            }catch (IOException ioexception) {
                throw new RuntimeException("IOException when serializing to byte[]", ioexception);
            } finally {
                if (objectinputstream != null)
                    try {
                        objectinputstream.close();
                    } catch (IOException ioexception1) {
                        throw new RuntimeException("IOException when closing ObjectOutputStream", ioexception1);
                    }
            }
            // Read only after the finally block has closed the ObjectOutputStream. That stream
            // buffers block data, so bytes taken before close would miss the tail of the record.
            return bytearrayoutputstream.toByteArray();
        } else {
            throw new IllegalArgumentException("bundle cannot be null");
        }
    }

    /**
     * A slot with no resource reads as 0 and is reported as IndexOutOfBoundsException. The array
     * is recycled in every case.
     */
    public static int getTypedResourceId(Context context, int i, int j) {
        if (context != null) {
            TypedArray typedarray = null;
            int i1;
            try {
                typedarray = context.getResources().obtainTypedArray(i);
                i1 = typedarray.getResourceId(j, 0);
                if (i1 == 0)
                    throw new IndexOutOfBoundsException();
            } finally {
                if (typedarray != null)
                    typedarray.recycle();
            }
            return i1;
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * vicinity is optional and becomes null when absent. A result missing name or geometry fails
     * the whole response with FATAL_ERROR.
     */
    private static PlaceSearchResult parseNearbyResults(JSONObject jsonobject) {
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
            if (PlaceStatus.OK == placestatus) {
                final List linkedList = new LinkedList();
                List linkedList1;
                JSONArray jsonarray1 = null;
                try {
                    final JSONArray jsonarray = jsonobject.getJSONArray("html_attributions");
                    if (jsonarray.length() == 0) {
                        linkedList1 = new LinkedList();
                    } else {
                        linkedList1 = new LinkedList();
                        for (int i = 0; i < jsonarray.length(); i++)
                            linkedList1.add(jsonarray.getString(i));
                    }
                    jsonarray1 = jsonobject.getJSONArray("results");

                } catch (JSONException jsonexception) {
                    return new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                }
                for (int j = 0; j < jsonarray1.length(); j++)
                    try {
                        JSONObject jsonobject1 = jsonarray1.getJSONObject(j);
                        JSONObject jsonobject2 = jsonobject1.getJSONObject("geometry").getJSONObject("location");
                        linkedList.add(new PlaceDetails(jsonobject1.getString("name"), jsonobject1.has("vicinity") ? jsonobject1.getString("vicinity") : null, (int) Math.round(jsonobject2.getDouble("lat") * 1000000D), (int) Math.round(jsonobject2.getDouble("lng") * 1000000D), (byte) 0));
                    } catch (JSONException jsonexception1) {
                        return new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                    }
                     PlaceSearchResult   result = new PlaceSearchResult(linkedList, linkedList1, (byte) 0);
                return result;
            }
            return new PlaceSearchResult(placestatus, (byte) 0);
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    /**
     * Nothing is created under the cache directory; the path may not exist yet. When the cache
     * directory is unusable, getDir supplies and creates a private directory instead. Returns null
     * only when a file blocking the path cannot be deleted.
     */
    public static File getCacheSubDirectory(Context context, String subDirectory) {
        boolean retVal = false;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (TextUtils.isEmpty(subDirectory)) {
            throw new IllegalArgumentException("subDirectory cannot be null or empty");
        }
        final File cacheDir = context.getCacheDir();

        File tempDir = null;

        if (cacheDir != null && cacheDir.canRead() && cacheDir.canWrite()) {
            tempDir = new File(cacheDir, subDirectory);
            if (tempDir.isFile()) {
                retVal = tempDir.delete();
                (new Object[1])[0] = Boolean.valueOf(retVal);
                if (!retVal)
                    return null;
            }
            if (tempDir.exists())
                (new Object[1])[0] = tempDir.getAbsolutePath();
        } else {
            tempDir = context.getDir(subDirectory, Context.MODE_PRIVATE);
        }
            return tempDir;


    }

    /**
     * Output lists entries in sorted key order, for example "{a = 1}, {b = [1, 2]}". A null bundle
     * gives "null" and an empty one gives "empty".
     */
    public static String bundleToString(Bundle bundle){
        if(bundle == null) {
            return "null";
        } else if (bundle.keySet().size() == 0) {
            return "empty";
        }
            Set set = new TreeSet(new CaseInsensitiveStringComparator());
            set.addAll(bundle.keySet());

            StringBuilder stringbuilder = new StringBuilder();
            String s;
            Object value, tempKey;
        Iterator iter = set.iterator();
        while ( iter.hasNext()) {

            String key = (String) iter.next();

                if (stringbuilder.length() > 0) {
                    stringbuilder.append(", ");
                }
                if (key == null) {
                    tempKey = "null";
                } else {
                    tempKey = key;
                }

                value = bundle.get(key);
                if (value == null) {
                    s = null;
                } else {
                    if (value instanceof Bundle) {
                        s = bundleToString((Bundle) value);

                    } else {
                        Class classValue = value.getClass();
                        if (classValue.isArray()) {
                            if (classValue.getComponentType().isPrimitive()) {
                                s = (String) ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[]{
                                        classValue
                                }, new Object[]{
                                        value
                                });

                            } else {
                                s = (String) ReflectionUtils.invokeStatic(Arrays.class, "deepToString", new Class[]{
                                        Object[].class
                                }, new Object[]{
                                        value
                                });
                            }
                        } else {
                            s = value.toString();
                        }
                    }

                }
                stringbuilder.append(String.format("{%s = %s}", new Object[]{
                        tempKey, s
                }));
            }

        return stringbuilder.toString();
    }

    private static JSONObject fetchJson(String s) throws IOException, JSONException {

        // Network access is refused on the main looper. Every place-search method that calls this
        // must therefore run on a background thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            BufferedReader bufferedreader = null;
            try {
                (new Object[1])[0] = s;
                StringBuilder stringbuilder = new StringBuilder();
                 bufferedreader = new BufferedReader(new InputStreamReader((new URL(s)).openConnection().getInputStream()));
                  String  s1 = null;
                    // Lines are joined without separators, which is enough for JSON because line
                    // breaks there are only whitespace.
                    while ((s1 = bufferedreader.readLine()) != null) {
                      stringbuilder.append(s1);
                    }
                    s1 = stringbuilder.toString();
                    (new Object[1])[0] = s1;
                    JSONObject jsonObject = new JSONObject(s1);
                    return jsonObject;
                } catch (MalformedURLException malformedurlexception) {
                    throw new RuntimeException(malformedurlexception);
                } finally {
                if (bufferedreader != null) {
                    bufferedreader.close();
                }
            }


        } else {
            throw new MainThreadException();
        }
    }

    /**
     * Every key for the main file is rejected. The installation file accepts only the two listed
     * keys, and other file names pass.
     */
    private static void throwIfInvalidPreferenceKey(String s, String s1) {
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    s1, s
            }));
        }
        if ("com.soldevo.locale.preferences.installation".equals(s)) {
            if ("t8oGSkfrmOVG9Kqm1mNSrOA4Db9Jkj".equals(s1) || "Dw6UUYpIB4rUuCekGu2BieMhmhahDc".equals(s1)) {
                return;
            }
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    s1, s
            }));
        } else {
            return;
        }
    }

    private static PlaceStatus parseStatus(JSONObject jsonobject) {
        Object obj;
        try {
            // A status name the enum does not know maps to UNKNOWN_STATUS, which the callers do
            // not retry. A missing status field maps to FATAL_ERROR.
            obj = PlaceStatus.valueOf(jsonobject.getString("status"));
        } catch (IllegalArgumentException illegalargumentexception) {
            obj = PlaceStatus.UNKNOWN_STATUS;
        } catch (JSONException jsonexception) {
            obj = PlaceStatus.FATAL_ERROR;
        }
        return ((PlaceStatus) (obj));
    }

    /**
     * Deletes only top-level files in the temp directory whose names match the prefix. Failed
     * deletions are ignored.
     */
    public static void deleteFilesWithPrefix(Context context, String s) {
        if (context != null) {
            if (s != null) {
                if (s.length() != 0) {

                File atemp[] = getTempDirectory(context).listFiles(new PrefixFilenameFilter(s));
                if (atemp != null) {
                    File afile[] = atemp;
                    int i = afile.length;
                    for (int j = 0; j < i; j++) {
                        File file = afile[j];
                        if ( !file.delete())
                        (new Object[1])[0] = file.getPath();
                    }

                }
                } else {
                    throw new IllegalArgumentException("prefix cannot be empty");
                }
            } else {
                throw new IllegalArgumentException("prefix cannot be null");
            }
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Only the main and installation files are accepted. The preferences always come from the
     * application context when one is available.
     */
    public static SharedPreferences getPreferences(Context context, String s) {
        int i = 0;
        if (context != null) {

            Context context1 = getAppContext(context);
            if (s != null) {
                if(!"com.soldevo.locale.preferences.main".equals(s) && !"com.soldevo.locale.preferences.installation".equals(s) ){
                    throw new IllegalArgumentException(String.format("file %s is unrecognized", new Object[]{
                            s
                    }));
                } else {
                    PluginUtils.isEmulator();
                    // Mode 4 is Context.MODE_MULTI_PROCESS, applied only to the installation file
                    // and only from Honeycomb on. The main file keeps mode 0.
                    if (PluginUtils.isHoneycombOrLater() && "com.soldevo.locale.preferences.installation".equals(s))
                        i = 4;
                }
                    return context1.getSharedPreferences(s, i);
            } else {
                throw new IllegalArgumentException("file cannot be null");
            }
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Only main-file changes request a backup. A context that cannot report its package name skips
     * the request.
     */
    public static void requestBackup(Context context, String s) {
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            try {
                context.getPackageName();
            } catch (UnsupportedOperationException e) {
                return;
            }
            LocaleBackupAgent.markInstallationForBackup(context);
        }
    }
    /**
     * Reads the package's compiled manifest with flag 4, Context.CONTEXT_RESTRICTED. It returns
     * the first installLocation attribute on the manifest tag, or MISSING when there is none. The
     * parser is closed on every path.
     */
    public static InstallLocation getInstallLocation(Context context, String s)
            throws android.content.pm.PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        int installationLocation;
        if (TextUtils.isEmpty(s)) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (s == null) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        XmlResourceParser xmlresourceparser = context.createPackageContext(s, 4).getAssets().openXmlResourceParser(
                "AndroidManifest.xml");
        int i;
        try {
            i = xmlresourceparser.getEventType();
            while (i != XmlPullParser.END_DOCUMENT) {
                switch (i) {
                    default:
                        break;

                    case XmlPullParser.START_TAG:
                        if (xmlresourceparser.getName().matches("manifest")) {
                            int j = 0;
                            while (j < xmlresourceparser.getAttributeCount()) {
                                if (xmlresourceparser.getAttributeName(j).matches("installLocation")) {
                                    installationLocation = Integer.parseInt(xmlresourceparser.getAttributeValue(j));
                                    return InstallLocation.fromValue(installationLocation);
                                }
                                j++;
                            }
                        }
                        break;

                }
                i = xmlresourceparser.nextToken();
            }
            return InstallLocation.MISSING;
        } finally {
            xmlresourceparser.close();
        }
    }
}
