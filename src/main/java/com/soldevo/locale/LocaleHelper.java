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
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
 * Every method is static and reads no field of this class, so callers use it without an instance
 * and no state carries over from one call to the next.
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
    private static float clampSpeed(float speed) {
        float clampedSpeed;

        // Float.compare ranks NaN above every number, so a NaN speed skips this branch and is
        // capped at 24.5872 by the next one. A speed exactly at the floor takes this branch and
        // keeps the same value.
        if (Float.compare(speed, 1.78816F) <= 0) {
            clampedSpeed = 1.78816F;
            (new Object[1])[0] = Float.valueOf(1.78816F);
        } else if (Float.compare(speed, 24.5872F) > 0) {
            clampedSpeed = 24.5872F;
            (new Object[1])[0] = Float.valueOf(24.5872F);
        } else {
            clampedSpeed = speed;
            (new Object[1])[0] = Float.valueOf(clampedSpeed);
        }
        return clampedSpeed;
    }

    /**
     * targetRadius is the target radius (at least 1) and distance the distance (at least 0). The
     * result shrinks from 2.6 × targetRadius at distance 0 to targetRadius at any distance of
     * targetRadius or more. Example: targetRadius = 100, distance = 50 gives
     * 100 + 1.6 × 0.5 × 100 = 180.
     */
    public static float getAdjustedRadius(float targetRadius, float distance) {
        // targetRadius is checked first, so when both arguments are bad the targetRadius message
        // is the one thrown. Float.compare ranks NaN above 1, so a NaN radius passes this check.
        if (Float.compare(targetRadius, 1.0F) >= 0) {
            // Float.compare puts -0.0F below 0.0F, so a distance of negative zero is rejected like
            // any other negative value. A NaN distance passes and makes the result NaN, because
            // Math.max and Math.min return NaN when either argument is NaN.
            if (Float.compare(distance, 0.0F) >= 0) {
                // 2.6 × targetRadius is the ceiling; computeRemainingDistance compares accuracy
                // against the same product to decide that no adjustment could accept a reading.
                float maxRadius = targetRadius * 2.6F;
                // The inner line falls from 2.6r at distance 0 to r at distance r and keeps
                // falling past it; Math.max stops it at targetRadius. Example: r = 100, d = 200
                // gives 100 + 1.6 × (1 - 2) × 100 = -60, which Math.max lifts to 100.
                return Math.min(maxRadius, Math.max(targetRadius, targetRadius + 1.5999999F * (1.0F - distance / targetRadius) * targetRadius));
            }
        } else
            throw new IllegalArgumentException(String.format("targetRadius must be greater than %d", Integer.valueOf(1)));
        // Reached only when targetRadius passed its check and distance failed its own.
        throw new IllegalArgumentException("distance must be greater than or equal to 0");
    }

    /**
     * Returns how far the reading still is from counting, going by the cases below. It gives 0
     * when the reading is inside the target and its accuracy is within the adjusted radius, the
     * raw distance when the accuracy is worse than 2.6 × targetRadius or the reading is inside but
     * too coarse, and distance - targetRadius when the reading is outside the target. Example: r =
     * 100 and accuracy 50 give 0 at d = 40 and 50 at d = 150.
     */
    public static float computeRemainingDistance(float targetRadius, float currentAccuracy, float distance) {
        float remaining = 0.0f;
        if (Float.compare(targetRadius, 0.0F) > 0) {
            // Zero is rejected together with negative accuracy, because the comparison uses <= 0.
            if (Float.compare(currentAccuracy, 0.0f) <= 0) {
                throw new IllegalArgumentException("currentAccuracy must be positive");
            }
            // The negated comparison rejects negative distances and -0.0F while letting NaN
            // through, matching the check in getAdjustedRadius.
            if (!(Float.compare(distance, 0.0F) >= 0)) {
                throw new IllegalArgumentException("distance must be greater than or equal to 0");
            }
            // getAdjustedRadius never exceeds 2.6 × targetRadius, so an accuracy above that can
            // never be accepted and the plain distance is returned. Example: r = 100, accuracy
            // 300, d = 500 gives 500, not 400.
            if (currentAccuracy > targetRadius * 2.6F) {
                (new Object[3])[0] = Float.valueOf(targetRadius);
                (new Object[3])[1] = Float.valueOf(currentAccuracy);
                (new Object[3])[2] = Float.valueOf(distance);
                remaining = distance;
            } else {
                float adjustedRadius = getAdjustedRadius(targetRadius, distance);
                (new Object[1])[0] = Float.valueOf(adjustedRadius);

                // Inside or on the target edge the result depends only on whether the accuracy
                // fits the adjusted radius.
                if (Float.compare(distance, targetRadius) <= 0) {
                    (new Object[2])[0] = Float.valueOf(distance);
                    (new Object[2])[1] = Float.valueOf(targetRadius);
                    // Equal values count as accurate enough, so accuracy exactly at the adjusted
                    // radius gives 0.
                    if (Float.compare(currentAccuracy, adjustedRadius) <= 0) {
                        (new Object[2])[0] = Float.valueOf(currentAccuracy);
                        (new Object[2])[1] = Float.valueOf(adjustedRadius);
                        remaining = 0.0F;
                    } else {
                        // With distance d inside the target and the fix too coarse, the adjusted
                        // radius is 2.6r - 1.6d, so this works out to about d. Example: r = 100, d
                        // = 50 gives adjustedRadius = 180, and the result is (260 - 180) / 1.6 = 50.
                        remaining = -(-2.6F * targetRadius + adjustedRadius) / 1.5999999F;
                    }
                } else {
                    float radiusReduction = -(-2.6F * targetRadius + adjustedRadius);
                    // With d > r the adjusted radius bottoms out at r, so radiusReduction = 1.6r and
                    // the result is d - r. Example: r = 100, d = 150 gives 50.
                    remaining = distance - radiusReduction / 1.5999999F;
                }
            }
        } else {
            throw new IllegalArgumentException("targetRadius must be positive");
        }
        return remaining;
    }

    /**
     * Accuracy decays with age at 0.00178816 per millisecond, the same 1.78816 per second as the
     * speed floor. Example: radius 50, age 10000 ms gives about 67.88. The fix must not be newer
     * than nowRealtime.
     */
    public static float estimateAccuracy(LocationFix locationfix, long nowRealtime) {
        float accuracy;
        if (locationfix != null) {
            if (locationfix.getLocation() != null) {
                // A reading taken exactly at nowRealtime has age 0 and keeps its own radius.
                if (locationfix.getResultRealtime() <= nowRealtime) {
                    // The age in milliseconds is cast to int before scaling, so the added amount
                    // is 0.00178816 for each millisecond of that int value.
                    accuracy = locationfix.getLocation().getRadius()
                            + 0.00178816F * (int) (nowRealtime - locationfix.getResultRealtime());
                } else {
                    throw new IllegalArgumentException(String.format(
                            "locationResult realtime %d cannot be greater than " + "time %d",
                            Long.valueOf(locationfix.getResultRealtime()), Long.valueOf(nowRealtime)));
                }
            } else
                throw new IllegalArgumentException("locationResult cannot contain null " + "location");
        }
        else
            throw new IllegalArgumentException("locationResult cannot be null");
        return accuracy;
    }

    /**
     * Estimates a travel speed in meters per second from stored locations, walking them in the
     * set's own iteration order and treating each neighbouring pair as one step. With no locations
     * it returns the 1.78816 floor; with one it returns that location's reported speed clamped by
     * clampSpeed; otherwise it returns the larger of the fastest capped step and the clamped
     * reported speed of the last location. Each path therefore ends between 1.78816 and 24.5872.
     */
    public static float computeSpeedFromHistory(TreeSet locationHistory) {
        if (locationHistory == null) {
            throw new IllegalArgumentException("locationHistory cannot be null");
        }
        // Every element is checked for null before any arithmetic, so a bad set fails before any
        // step is computed.
        for (Iterator iterator = locationHistory.iterator(); iterator.hasNext(); ) {
            StrictLocation location = (StrictLocation) iterator.next();
            if (location == null) {
                throw new IllegalArgumentException("locationHistory cannot contain null elements");
            }
        }
        int historySize = locationHistory.size();
        (new Object[1])[0] = Integer.valueOf(historySize);
        float speed;
        // An empty set gives the speed floor without touching last(), which would throw on an
        // empty TreeSet.
        if (historySize == 0) {
            (new Object[1])[0] = Float.valueOf(1.78816F);
            speed = 1.78816F;
        } else if (1 == historySize) {
            float lastSpeed = clampSpeed(((StrictLocation) locationHistory.last()).getSpeed());
            (new Object[1])[0] = Float.valueOf(lastSpeed);
            speed = clampSpeed(((StrictLocation) locationHistory.last()).getSpeed());
        } else {
            float totalDistance = 0.0F;
            float totalRadius = 0.0F;
            long totalTime = 0L;
            float speedSum = 0.0F;
            float maxSpeed = 0.0F;
            StrictLocation previous = null;

            // previous trails by one element, so the first pass only records a starting point and
            // each later pass measures one step.
            for (Iterator iterator = locationHistory.iterator(); iterator.hasNext(); ) {
                StrictLocation location = (StrictLocation) iterator.next();
                if (previous != null) {
                    // The step uses the straight distance between the two centres; the radii are
                    // added only for the diagnostic values.
                    float distance = previous.distanceTo(location);
                    float combinedRadius = previous.getRadius() + location.getRadius();
                    // The later location's time minus the earlier one's; with a set order that is
                    // not by time this can be negative, which makes the step speed negative and
                    // leaves maxSpeed unchanged.
                    long elapsedMillis = location.getRealtime() - previous.getRealtime();
                    Object[] details = {
                            Double.valueOf(previous.getLatitude()), Double.valueOf(previous.getLongitude()),
                            Float.valueOf(previous.getRadius()), Long.valueOf(previous.getRealtime()),
                            Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()),
                            Float.valueOf(location.getRadius()), Long.valueOf(location.getRealtime()),
                            Float.valueOf(distance), Float.valueOf(combinedRadius), Long.valueOf(elapsedMillis)
                    };
                    // elapsedMillis is in milliseconds, as the division by 1000 here and by 1000F in the
                    // averages shows.
                    long elapsedSeconds = elapsedMillis / 1000L;
                    // Whole seconds come from integer division, so fixes less than 1000 ms apart
                    // give elapsedSeconds = 0. The division then yields Infinity, or NaN when the distance is
                    // also 0. Float.compare ranks both above the cap, so pairSpeed becomes 24.5872.
                    float pairSpeed = distance / elapsedSeconds;
                    float radiusSpeed = combinedRadius / elapsedSeconds;
                    // Steps faster than 24.5872, including the Infinity and NaN cases from
                    // sub-second gaps, are capped so one jumpy pair cannot push the estimate past
                    // the ceiling.
                    if (Float.compare(pairSpeed, 24.5872F) > 0) {
                        (new Object[4])[0] = Float.valueOf(pairSpeed);
                        (new Object[4])[1] = Float.valueOf(radiusSpeed);
                        (new Object[4])[2] = Float.valueOf(24.5872F);
                        (new Object[4])[3] = Float.valueOf(24.5872F);
                        pairSpeed = 24.5872F;
                    } else {
                        (new Object[2])[0] = Float.valueOf(pairSpeed);
                        (new Object[2])[1] = Float.valueOf(radiusSpeed);
                    }
                    totalDistance += distance;
                    totalRadius += combinedRadius;
                    totalTime += elapsedMillis;
                    // maxSpeed starts at 0, so negative step speeds never lower it below zero.
                    maxSpeed = Math.max(maxSpeed, pairSpeed);
                    speedSum = pairSpeed + speedSum;
                }
                previous = location;
            }
            (new Object[3])[0] = Float.valueOf(totalDistance);
            (new Object[3])[1] = Float.valueOf(totalRadius);
            (new Object[3])[2] = Long.valueOf(totalTime);
            (new Object[3])[0] = Float.valueOf(totalDistance / (totalTime / 1000F));
            (new Object[3])[1] = Float.valueOf(speedSum / (historySize - 1));
            (new Object[3])[2] = Float.valueOf(maxSpeed);
            float lastSpeed = clampSpeed(((StrictLocation) locationHistory.last()).getSpeed());
            (new Object[1])[0] = Float.valueOf(lastSpeed);
            // Example: steps of 30 m and 50 m, each over 10 s, give step speeds 3 and 5; a last
            // reported speed of 0.5 clamps to 1.78816, so the result is max(5, 1.78816) = 5.
            speed = Math.max(maxSpeed, lastSpeed);
            (new Object[1])[0] = Float.valueOf(speed);
        }
        return speed;
    }

    /**
     * Folds the double's 64 bits into an int by XORing the high half into the low half, as
     * Double.hashCode does, then mixes it into the running hash with the factor 31. Chained calls
     * build a field-by-field hash, for example hashDouble(hashDouble(17, lat), lng).
     */
    public static int hashDouble(int hash, double value) {
        long bits = Double.doubleToLongBits(value);
        return hash * 31 + (int)(bits ^ bits >>> 32);
    }
    /**
     * Uses the raw float bits, so 0.0F and -0.0F hash differently while every NaN hashes the same.
     * Example: hashFloat(0, 1.0F) = 0x3F800000 = 1065353216.
     */
    public static int hashFloat(int hash, float value) {
        return hash * 31 + Float.floatToIntBits(value);
    }

    /**
     * Reads the format written by serializeBundle: an int version, then flag, type, key and value
     * for each entry. Any IOException, including a stream cut off too early, is rethrown as a
     * RuntimeException; ClassNotFoundException from readObject passes through to the caller.
     */
    public static Bundle deserializeBundle(byte serialized[]) throws ClassNotFoundException {
        if (serialized != null) {
            ObjectInputStream objectinputstream = null;
            Bundle bundle;
            try {
                objectinputstream = new ObjectInputStream(new ByteArrayInputStream(serialized));
                bundle = new Bundle();
                // Only version 1 exists; any other leading int is refused, so bytes that did not
                // come from serializeBundle usually fail here.
                int version = objectinputstream.readInt();
                switch (version) {
                    case 1: // '\001'
                        // serializeBundle writes 1 before each entry and 0 after the last, or a
                        // single 0 for an empty bundle, so the loop ends on the first non-1 flag.
                        while (1 == objectinputstream.readInt()) {
                            int type = objectinputstream.readInt();
                            switch (type) {
                                case 0: // '\0'
                                    // Type 0 is a key followed by a Serializable value; a null
                                    // value was written as a null object and is stored back as
                                    // null.
                                    bundle.putSerializable((String) objectinputstream.readObject(), (Serializable) objectinputstream.readObject());
                                    break;
                                case 1: // '\001'
                                    // Type 1 is a nested Bundle kept as its own byte array with
                                    // its own version header, so it is decoded by a recursive call
                                    // on a separate stream.
                                    bundle.putBundle((String) objectinputstream.readObject(), deserializeBundle((byte[]) objectinputstream.readObject()));
                                    break;
                                default:
                                    throw new RuntimeException(String.format("Type %d unrecognized", new Object[]{
                                            Integer.valueOf(type)
                                    }));
                            }
                        }
                        (new Object[1])[0] = bundle.toString();
                        break;

                    default:
                        throw new RuntimeException(String.format("Version %d unrecognized", new Object[]{
                                Integer.valueOf(version)
                        }));
                }
                return bundle;
            } catch (IOException ioexception) {
                // Wraps I/O failures so callers only need to handle ClassNotFoundException.
                throw new RuntimeException("IOException when deserializing", ioexception);
            } finally {
                // The stream is closed on every path; an IOException while closing replaces
                // whatever was being returned or thrown.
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

    /**
     * Creates, starts and returns a HandlerThread. The name must be non-empty and the priority
     * must be one of the ten listed values; any other value, such as 5, is rejected before a
     * thread is created.
     */
    public static HandlerThread createHandlerThread(String name, int priority) {
        if (!TextUtils.isEmpty(name)) {
            // The accepted set is checked value by value, so a priority between two listed values
            // is refused rather than rounded.
            if (10 == priority || -2 == priority || -16 == priority || priority == 0 || -4 == priority || 1 == priority || 19 == priority || -1 == priority || -19 == priority || -8 == priority) {
                HandlerThread handlerthread = new HandlerThread(name, priority);
                // The thread is started before it is returned, so callers can build a Handler on
                // its getLooper() right away.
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
     * Queries the place autocomplete service and returns a Pair of a prediction list and a status.
     * As set by parsePredictions, the status is null on success, when the list holds the
     * predictions; otherwise the list is null and the status tells why. fetchJson throws
     * MainThreadException on the main thread, so this must be called from a worker thread.
     */
    public static Pair autocompletePlaces(Context context, String query) {
        if (context != null) {
            if (TextUtils.isEmpty(query))
                throw new IllegalArgumentException("query cannot be null or empty");
            // No request is made while offline; the caller gets NO_CONNECTIVITY at once.
            if (!ConnectivityChecker.hasInternet(context))
                return new Pair(null, PlaceStatus.NO_CONNECTIVITY);
            Pair autocompletePlaces = null;
            // attempt counts requests; the loop allows at most two, so UNKNOWN_ERROR is retried
            // once.
            int attempt = 0;
            do {
                try {
                    (new Object[2])[0] = Integer.valueOf(++attempt);
                    (new Object[2])[1] = Integer.valueOf(2);
                    // The query is URL-encoded, so spaces and symbols in user text cannot break
                    // the query string. The output format is fixed to json.
                    final String url = String.format(ServiceEndpoints.getPlacesUrl(context) + "/autocomplete/%s?key=%s" +
                            "&sensor=false&type=geocode&input=%s", "json",
                            "YOUR_API_KEY", urlEncode(query));
                    autocompletePlaces = parsePredictions(fetchJson(url));
                    // The request is made again once if the service reports UNKNOWN_ERROR. Any
                    // other status, including a null success status, ends the loop.
                    if (PlaceStatus.UNKNOWN_ERROR == autocompletePlaces.second) {
                        continue;
                    } else {
                        return autocompletePlaces;
                    }
                } catch (JSONException jsonexception) {
                    // A response that is not valid JSON ends the loop at once with FATAL_ERROR and
                    // is not retried.
                    return new Pair(null, PlaceStatus.FATAL_ERROR);
                } catch (IOException ioexception) {
                    return new Pair(null, PlaceStatus.NETWORK_ERROR);
                }
            } while (attempt < 2);
            // Reached only after the second request also reported UNKNOWN_ERROR, so that pair is
            // returned as it is.
            return autocompletePlaces;
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Same request and retry rules as autocompletePlaces, with the caller's position added to the
     * query. The query is checked first, and context is handed straight to ConnectivityChecker.
     */
    public static Pair autocompletePlacesNear(Context context, String query, double latitude, double longitude) {
        if (!TextUtils.isEmpty(query)) {
            if (!ConnectivityChecker.hasInternet(context))
                return new Pair(null, PlaceStatus.NO_CONNECTIVITY);
            Pair pair = null;
            int attempt = 0;
            do {
                try {
                    (new Object[2])[0] = Integer.valueOf(++attempt);
                    (new Object[2])[1] = Integer.valueOf(2);
                    // Locale.US makes %f print a dot as the decimal separator whatever the device
                    // locale, with six decimals, for example 37.422000,-122.084000. Here latitude
                    // comes before longitude.
                    final String url = String.format(Locale.US, ServiceEndpoints.getPlacesUrl(context) + "/autocomplete/%s?key=%s" +
                            "&sensor=true&type=geocode&location=%f,%f&input=%s",
                            "json", "YOUR_API_KEY", Double.valueOf(latitude), Double.valueOf(longitude), urlEncode(query));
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
            } while (attempt < 2);
            return pair;
        } else
            throw new IllegalArgumentException("query cannot be null or empty");
    }

    /**
     * Turns an autocomplete response into a Pair of a prediction list and a status. Each
     * prediction takes the description and reference fields of one element of the predictions
     * array, keeping the response order.
     */
    private static Pair parsePredictions(JSONObject jsonobject) {
        Object predictionList = null;
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
            // Any status other than OK, including UNKNOWN_STATUS and FATAL_ERROR from parseStatus,
            // skips parsing and is returned with a null list.
            if (PlaceStatus.OK == placestatus) {
                LinkedList predictions = new LinkedList();
                try {
                    JSONArray jsonarray = jsonobject.getJSONArray("predictions");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject predictionJson = jsonarray.getJSONObject(i);
                        predictions.add(new PlacePrediction(predictionJson.getString("description"), predictionJson.getString("reference"), (byte) 0));
                    }

                    predictionList = predictions;
                    // A null status marks success; the retry loops compare only against
                    // UNKNOWN_ERROR, so a null status ends them and the list is returned.
                    placestatus = null;
                } catch (JSONException jsonexception) {
                    // One malformed element discards every prediction parsed so far, not only the
                    // bad one.
                    predictionList = null;
                    placestatus = PlaceStatus.FATAL_ERROR;
                }
            } else {
                // Already null; the list stays null for every status other than OK.
                predictionList = null;
            }
            return new Pair(predictionList, placestatus);
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    /**
     * Looks up the address at a point given in micro-degrees through the platform Geocoder, asking
     * for at most one result. The result carries UNKNOWN_ERROR, NO_CONNECTIVITY, ZERO_RESULTS or a
     * list of places with an empty attribution list. Retries can sleep the calling thread, so it
     * must not be the main thread.
     */
    public static PlaceSearchResult reverseGeocode(Context context, int latitudeE6, int longitudeE6) {
        if (context != null) {
            PlaceSearchResult result;
            // Geocoder.isPresent only exists from Gingerbread on, so older releases skip this
            // check and always try the lookup.
            if (PluginUtils.isGingerbreadOrLater() && !Geocoder.isPresent()) {
                result = new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
            } else if (!ConnectivityChecker.hasInternet(context)) {
                result = new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
            } else {
                // Addresses are requested in the device's default locale, so the place
                // descriptions follow the user's language.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List addresses = null;
                boolean failed = false;
                // Up to 7 attempts, sleeping one second after each IOException. The call can block
                // for about seven seconds. failed stays true only when the final attempt failed.
                for (int k = 0; k < 7; k++) {
                    (new Object[2])[0] = Integer.valueOf(k + 1);
                    (new Object[2])[1] = Integer.valueOf(7);
                    failed = false;
                    try {
                        // latitudeE6 and longitudeE6 are micro-degrees. Example: 37422000 becomes 37.422.
                        addresses = geocoder.getFromLocation((double) latitudeE6 / 1000000D, (double) longitudeE6 / 1000000D, 1);
                        break;
                    } catch (IOException ioexception) {
                        failed = true;
                        SystemClock.sleep(1000);
                    }
                }

                // Only the last attempt's outcome counts; an early IOException followed by a
                // success leaves failed false.
                if (failed) {
                    result = new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
                } else if (addresses == null || addresses.isEmpty()) {
                    result = new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);
                } else {
                    (new Object[1])[0] = addresses.toString();
                    ArrayList places = new ArrayList();
                    Address address;
                    for (Iterator iterator = addresses.iterator(); iterator.hasNext(); ) {
                        address = (Address) iterator.next();
                        // Addresses without both coordinates are dropped, because a place result
                        // needs a point.
                        if (address != null && address.hasLatitude() && address.hasLongitude())
                            places.add(toPlaceResult(address));
                    }

                    // If every address was dropped for missing coordinates the result is
                    // ZERO_RESULTS, the same as when none came back.
                    result = places.isEmpty() ? new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0) :
                            new PlaceSearchResult(places, new LinkedList(), (byte) 0);
                }
            }
            return result;
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Fetches the details of one autocomplete prediction by its reference, retrying once on
     * UNKNOWN_ERROR. If the status is still not OK and a Geocoder can be used, the prediction's
     * description is geocoded by name instead, and that lookup's result replaces the service's.
     */
    public static PlaceSearchResult getPlaceDetails(Context context, PlacePrediction placeprediction) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (placeprediction == null) {
            throw new IllegalArgumentException("prediction cannot be null");
        }
        // Offline callers get NO_CONNECTIVITY without a request or a Geocoder lookup.
        if (!ConnectivityChecker.hasInternet(context))
            return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
        PlaceSearchResult result;
        try {
            int attempt = 0;
            do {
                (new Object[2])[0] = Integer.valueOf(++attempt);
                (new Object[2])[1] = Integer.valueOf(2);
                final String url = String.format(ServiceEndpoints.getPlacesUrl(context) + "/details/%s?key=%s&sensor=false" +
                        "&reference=%s", "json", "YOUR_API_KEY",
                        urlEncode(PlacePrediction.getReference(placeprediction)));
                result = parseGeocodeResult(fetchJson(url));
            } while (PlaceStatus.UNKNOWN_ERROR == result.getStatusCode() && attempt < 2);
            // True before Gingerbread, or from Gingerbread on when a Geocoder backend is present;
            // only then is the name fallback tried.
            if ((!PluginUtils.isGingerbreadOrLater() || PluginUtils.isGingerbreadOrLater() && Geocoder.isPresent())
                    && result.getStatusCode() != PlaceStatus.OK) {
                (new Object[1])[0] = result.getStatusCode().toString();
                result = geocodeByName(context, placeprediction.getDescription());
            }
        } catch (JSONException jsonexception) {
            // A JSONException or IOException ends the lookup here without the Geocoder fallback,
            // since the catch blocks come after it.
            result = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
        } catch (IOException ioexception) {
            result = new PlaceSearchResult(PlaceStatus.NETWORK_ERROR, (byte) 0);
        }
        return result;
    }

    /**
     * Searches for places whose name matches query near a point, with the same retry and Geocoder
     * fallback rules as getPlaceDetails. An empty query passes the null check and is sent as it
     * is.
     */
    public static PlaceSearchResult searchPlaces(Context context, String query, double latitude, double longitude, int radius) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Only null is rejected; the fallback geocodeByName call also requires a non-null query.
        if (query == null) {
            throw new IllegalArgumentException("query cannot be null");
        }
        if (!ConnectivityChecker.hasInternet(context))
            return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
        PlaceSearchResult result;
        try {
            int attempt = 0;
            do {
                (new Object[2])[0] = Integer.valueOf(++attempt);
                (new Object[2])[1] = Integer.valueOf(2);
                // The location is written as longitude,latitude, so longitude is the first
                // coordinate sent. %f gives six decimal places.
                final String url = String.format(Locale.US, ServiceEndpoints.getPlacesUrl(context) + "/search/%s?key=%s&sensor=" +
                        "true&location=%f,%f&radius=%d&name=%s",
                        "json", "YOUR_API_KEY", Double.valueOf(longitude), Double.valueOf(latitude),
                        Integer.valueOf(radius), urlEncode(query));
                // parseNearbyResults returns one PlaceDetails per result, so an OK response with
                // an empty results array is a success with no places.
                result = parseNearbyResults(fetchJson(url));
            } while (PlaceStatus.UNKNOWN_ERROR == result.getStatusCode() && attempt < 2);
            // Any non-OK status, ZERO_RESULTS included, sends the query to geocodeByName when the
            // Geocoder can be used.
            if ((!PluginUtils.isGingerbreadOrLater() || PluginUtils.isGingerbreadOrLater() && Geocoder.isPresent())
                    && PlaceStatus.OK != result.getStatusCode()) {
                (new Object[1])[0] = result.getStatusCode().toString();
                result = geocodeByName(context, query);
            }
        } catch (JSONException jsonexception) {
            result = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
        } catch (IOException ioexception) {
            result = new PlaceSearchResult(PlaceStatus.NETWORK_ERROR, (byte) 0);
        }
        return result;
    }

    /**
     * Turns a Geocoder Address into PlaceDetails with no name, a description and micro-degree
     * coordinates.
     */
    private static PlaceDetails toPlaceResult(Address address) {
        if (address == null){
            throw new IllegalArgumentException("addr cannot be null");
        }
        ArrayList candidates = new ArrayList();
        // getMaxAddressLineIndex is -1 when the address has no lines, so getAddressLine(0) is only
        // called when a first line exists.
        if (address.getMaxAddressLineIndex() >= 0)
            candidates.add(address.getAddressLine(0));
        candidates.add(address.getThoroughfare());
        candidates.add(address.getFeatureName());
        candidates.add(address.getLocality());
        Iterator iterator;
        String firstNonEmpty = null;
        /* Takes the first non-empty candidate */
        for (iterator = candidates.iterator(); iterator.hasNext();) {
            String candidate = (String)iterator.next();
            if (!TextUtils.isEmpty(candidate)) {
                firstNonEmpty = candidate;
                break;
            }
        }
        String description = firstNonEmpty;

        // When every candidate is null or empty the description falls back to the Address's own
        // string form, so it is never null.
        if (description == null)
            description = address.toString();
        // Coordinates become micro-degrees by rounding, for example 37.4219999 × 1e6 = 37421999.9,
        // which becomes 37422000; all valid latitudes and longitudes fit in an int.
        return new PlaceDetails(null, description, (int) Math.round(address.getLatitude() * 1e6D),
                (int) Math.round(address.getLongitude() * 1e6D), (byte) 0);
    }

    /**
     * Returns the app's private directory named temp, as created by Context.getDir with mode 0.
     */
    public static File getTempDirectory(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        } else {
            // getDir creates the directory when it is missing, so normally a directory comes back.
            File file = context.getDir("temp", 0);
            // When something other than a directory sits at the path it is deleted, and only a
            // failed delete throws; after a successful delete the same File is returned.
            if (!file.isDirectory() && !file.delete())
                throw new RuntimeException("Temp directory is a file and it cannot be deleted/reinitialized");
            return file;
        }
    }

    /**
     * Returns null when external cache storage is missing, unreadable or unwritable, when a file
     * blocking the path cannot be deleted, or when mkdir fails. With create false, the path is
     * returned without creating anything.
     */
    public static File getExternalSubDirectory(Context context, String subDirectory, boolean create) {
        File result = null;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (TextUtils.isEmpty(subDirectory)) {
            throw new IllegalArgumentException("subDirectory cannot be null or empty");
        }
        File externalCacheDir = context.getExternalCacheDir();
        // External storage must be present, readable and writable; otherwise the method returns
        // null even when create is false.
        if (externalCacheDir != null && externalCacheDir.canRead() && externalCacheDir.canWrite()) {
            File cacheSubDirectory = new File(externalCacheDir, subDirectory);
            if (create) {
                // A plain file with the wanted name blocks the directory, so it is removed first;
                // if it cannot be removed the method gives up with null.
                if (cacheSubDirectory.isFile()) {
                    boolean deleteSuccess = cacheSubDirectory.delete();
                    (new Object[1])[0] = Boolean.valueOf(deleteSuccess);
                    if (!deleteSuccess)
                        return result;
                }
                // An existing path is returned as it is; the file case above already ran, so here
                // it is a directory.
                if (cacheSubDirectory.exists()) {
                    (new Object[1])[0] = cacheSubDirectory.getAbsolutePath();
                    result = cacheSubDirectory;
                } else if (cacheSubDirectory.mkdir()) {
                    (new Object[1])[0] = cacheSubDirectory.getAbsolutePath();
                    result = cacheSubDirectory;
                }
            } else {
                // Without create the path is returned unchecked, so it may not exist yet.
                result = cacheSubDirectory;
            }
        }

        return result;
    }

    /**
     * Decodes with Base64 flag 0, the same as serializeToString. Only an object of class expected
     * is read; any other class is refused before it is loaded. I/O failures are rethrown
     * unchecked.
     */
    public static Serializable deserializeObject(String serialized, final Class<?> expected) throws ClassNotFoundException {
        Serializable serializable;
        ObjectInputStream objectinputstream = null;
        try {
            // Decoding uses Base64 flag 0 to match serializeToString, and resolveClass is
            // overridden so each class is checked before it is loaded.
            objectinputstream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, 0))) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class descriptor in the stream passes through here, including those of
                    // a serializable superclass and of object-valued fields, so each of those must
                    // also carry the expected name or reading stops.
                    if (!expected.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "expected " + expected.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            // The result is an instance of expected, since only that class could be resolved.
            serializable = (Serializable) objectinputstream.readObject();
        } catch (IOException ioexception) {
            // A refused class arrives here as an InvalidClassException, which is an IOException,
            // and is rethrown unchecked like other read failures.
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
     * Builds the title shown for a screen, putting the breadcrumb extra of the intent that started
     * it in front when present. A null title gives an empty string; a null intent gives the title
     * unchanged.
     */
    public static CharSequence getBreadcrumbTitle(Context context, Intent intent, String title) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        String result = title;
        // A null title returns "" before the intent is looked at, so the breadcrumb is never shown
        // without a title.
        if (result == null) {
             result = "";
             return result;
        } else if (intent != null)
            try {
                String breadcrumb = intent.getStringExtra("com.soldevo.locale.intent.extra.BREADCRUMB");
                // The format string resource receives the breadcrumb, the separator string
                // resource and the title, in that order.
                if (breadcrumb != null)
                    result = context.getString(ResourceIds.soldevo_locale_breadcrumb_format, breadcrumb, context.getString(ResourceIds.soldevo_locale_breadcrumb_separator), title);
                return result;
            } catch (Exception exception) {
                // Reading extras can fail on a damaged intent; such a failure gives an empty title
                // instead of ending the caller.
                return "";
            }
        else
         return  result;
    }

    /**
     * Looks up a public method, inherited ones included, on the target's runtime class by name and
     * parameter types and calls it with args. Every reflective failure, including an exception
     * thrown by the called method itself, is rethrown wrapped in a RuntimeException.
     */
    public static Object invokeMethod(Object target, String methodName, Class parameterTypes[], Object args[]) {
        Class targetClass = null;
        if (target != null)
            targetClass = target.getClass();
        Class clazz = targetClass;
        if (clazz == null) {
            try {
                Class namedClass = Class.forName(null);
                clazz = namedClass;
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new RuntimeException(classnotfoundexception);
            }
        }
        try {
            // getMethod matches the exact parameter types given, so a method declared with a
            // supertype of an argument's class must be looked up with that supertype.
            return clazz.getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (NoSuchMethodException nosuchmethodexception) {
            throw new RuntimeException(nosuchmethodexception);
        } catch (IllegalAccessException illegalaccessexception) {
            throw new RuntimeException(illegalaccessexception);
        } catch (InvocationTargetException invocationtargetexception) {
            throw new RuntimeException(invocationtargetexception);
        }
    }

    /**
     * Writes the object with Java serialization and returns the bytes as Base64 with flag 0, the
     * form deserializeObject reads back.
     */
    public static String serializeToString(Serializable serializable) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        ObjectOutputStream objectoutputstream = null;
        try {
            objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
            objectoutputstream.writeObject(serializable);
        } catch (IOException ioexception) {
            throw new RuntimeException(ioexception);
        } finally {
            // Closing flushes the ObjectOutputStream into the byte buffer; an IOException while
            // closing is rethrown unchecked.
            if (objectoutputstream != null)
                try {
                    objectoutputstream.close();
                } catch (IOException ioexception1) {
                    throw new RuntimeException(ioexception1);
                }
        }
        // Runs after the finally block has closed, and so flushed, the stream; reading the buffer
        // earlier could miss data still held in the stream.
        return Base64.encodeToString(bytearrayoutputstream.toByteArray(), 0);
    }

    /**
     * Stores a long under key s1 in preference file s. getPreferences accepts only the two known
     * files, and throwIfInvalidPreferenceKey then rejects every key of the main file and all but
     * two keys of the installation file.
     */
    public static void putLongPreference(Context context, String s, String s1, long l) {
        SharedPreferences.Editor editor = getPreferences(context, s).edit();
        // Validation runs after the editor is created but before anything is put, so a rejected
        // key leaves the file untouched.
        throwIfInvalidPreferenceKey(s, s1);
        editor.putLong(s1, l);
        applyEditor(editor);
        // requestBackup acts only for the main file.
        requestBackup(context, s);
    }

    /**
     * Stores a boolean under key s1 in file s, accepting the keys listed in
     * validateSecurePreferenceKey, six for the main file and two for the installation file. A
     * write to the main file then marks the installation for backup.
     */
    public static void putBooleanPreference(Context context, String s, String s1, boolean flag) {
        SharedPreferences.Editor editor = getPreferences(context, s).edit();
        // Booleans use a different whitelist from longs, so a key valid for putLongPreference is
        // not valid here.
        validateSecurePreferenceKey(s, s1);
        editor.putBoolean(s1, flag);
        applyEditor(editor);
        requestBackup(context, s);
    }

    /**
     * apply, available from Gingerbread on, writes to disk asynchronously and does not block the
     * caller; older releases fall back to commit, which writes before returning.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (PluginUtils.isGingerbreadOrLater())
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Gives the three required child views of a list-style layout fixed ids in place of their
     * resource ids. After this call, lookups must use the new ids, because findViewById with the R
     * ids no longer finds these views.
     */
    public static void assignViewIds(View view) {
        if (view == null) {
            throw new IllegalArgumentException("view cannot be null");
        }
        View emptyView = view.findViewById(com.soldevo.locale.R.id.empty);
        View contentView = view.findViewById(com.soldevo.locale.R.id.content);
        View loadingView = view.findViewById(com.soldevo.locale.R.id.loading);
        // All three views are found and checked before any id is changed, so a missing view leaves
        // the hierarchy untouched.
        if (emptyView == null) {
            throw new IllegalArgumentException("view is missing a view with ID R.id.empty");
        }
        if (contentView == null)
            throw new IllegalArgumentException("view is missing a view with ID R.id.content");
        if (loadingView == null) {
            throw new IllegalArgumentException("view is missing a view with ID R.id.loading");
        } else {
            // Each of the three views gets its own fixed id.
            emptyView.setId(0xff0001);
            contentView.setId(0xff0003);
            loadingView.setId(0xff0002);
            return;
        }
    }

    /**
     * Appends a short identity tag for object: its simple class name, an opening brace and its
     * identity hash in hex, for example String{1a2b. No closing brace is appended here. A null
     * object appends the text null.
     */
    public static void appendObjectSummary(Object object, StringBuilder stringbuilder) {
        if (object == null) {
            stringbuilder.append("null");
            return;
        }
        String name = object.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the binary name is cut after its last
        // dot instead, for example com.example.Foo$1 becomes Foo$1.
        if (name == null || name.length() <= 0) {
            name = object.getClass().getName();
            int lastDot = name.lastIndexOf('.');
            if (lastDot > 0)
                name = name.substring(lastDot + 1);
        }
        stringbuilder.append(name);
        // identityHashCode ignores any overridden hashCode, so two equal objects still get
        // different tags.
        stringbuilder.append('{');
        stringbuilder.append(Integer.toHexString(System.identityHashCode(object)));
    }

    /**
     * Validates key s1 for preference file s. Every key is rejected for the main file, only one
     * listed key is accepted for the installation file, and any other file name passes without a
     * check.
     */
    public static void validatePreferenceKey(String s, String s1) {
        // The main file has no valid key under this whitelist.
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    s1, s
            }));
        }
        // The installation file accepts the single key compared below; anything else throws with
        // the key and file name in the message.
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

    /**
     * Checks every element and then sorts the list in place with DecayedAccuracyComparator.
     */
    public static void sortLocations(List locationsToSort) {
        if(locationsToSort != null){
            for (LocationFix item : (List<LocationFix>) locationsToSort) {
                if (item != null) {
                    if (item.getLocation() == null) {
                        throw new IllegalArgumentException("locationsToSort cannot contain results with null locations");
                    }
                } else {
                    throw new IllegalArgumentException("locationsToSort cannot contain null elements");
                }
            }
            // The list is reordered only after every element has passed its checks, so an invalid
            // list is left in its original order.
            Collections.sort(locationsToSort, new DecayedAccuracyComparator());
        } else {
            throw new IllegalArgumentException("locationsToSort cannot be null");
        }
    }

    /**
     * Fills the options menu with the help, save and don't-save items and sets up the action bar
     * for the current release. It is meant to be returned from onCreateOptionsMenu, so it always
     * returns true to show the menu.
     */
    public static boolean setupActionBar(Activity activity, Menu menu) {
        final MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.soldevo_locale_help_save_dontsave, menu);

        if (PluginUtils.isHoneycombOrLater()) {
            final ActionBar actionBar = activity.getActionBar();
            // A subtitle already set by the activity is kept; only an empty one is filled from the
            // manifest label.
            if (TextUtils.isEmpty(actionBar.getSubtitle())) {
                try {
                    final PackageManager packageManager = activity.getPackageManager();
                    final ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(activity.getApplicationContext(), activity.getClass().getName()), 0);
                    CharSequence label = null;
                    // A plain label string in the manifest is used when no label resource is set;
                    // otherwise the resource is loaded through the package manager.
                    if (0 == activityInfo.labelRes && activityInfo.nonLocalizedLabel != null) {
                        label = activityInfo.nonLocalizedLabel;
                    } else if (0 != activityInfo.labelRes) {
                        label = packageManager.getText(activity.getPackageName(), activityInfo.labelRes, activityInfo.applicationInfo);
                    } else {
                         label = null;
                    }
                    // The subtitle gets the label with the intent's breadcrumb in front, as built
                    // by getBreadcrumbTitle.
                    if (!TextUtils.isEmpty(label))
                        actionBar.setSubtitle(getBreadcrumbTitle(activity, activity.getIntent(), label.toString()));
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
        }
        // From Ice Cream Sandwich on the launcher icon is shown with an up arrow on every activity
        // but the home one; Honeycomb only switches to the logo.
        if (PluginUtils.isIceCreamSandwichOrLater()) {
            activity.getActionBar().setIcon(R.drawable.ic_launcher);
            if (activity.getClass() != LocaleHomeActivity.class) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else if (PluginUtils.isHoneycombOrLater()) {
            // Only the Honeycomb path reaches this line; older releases have no action bar to set
            // up.
            activity.getActionBar().setDisplayUseLogoEnabled(true);
        }
return true;
    }

    /**
     * Handles the items added by setupActionBar and returns false for any other item, so the
     * caller can pass it on.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem menuitem) {
        boolean handled = true;
        int itemId = menuitem.getItemId();
        // Up navigation only finishes the activity; on the home activity, or before Honeycomb, the
        // home id falls through and ends unhandled.
        if (PluginUtils.isHoneycombOrLater() && activity.getClass() != LocaleHomeActivity.class && menuitem.getItemId() == android.R.id.home)
            activity.finish();
        else if (R.id.soldevo_locale_menu_dontsave == itemId) {
            // Result code 0 is Activity.RESULT_CANCELED, so the caller discards the edits.
            activity.setResult(0);
            activity.finish();
        } else if (R.id.soldevo_locale_menu_help == itemId) {
              // The help page address is the help base URL, the activity's simple class name and
              // .html, for example a base ending in / plus VolumeSettingActivity.html.
              activity.startActivity(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("%s%s%s", new Object[]{
                        ServiceEndpoints.getHelpUrl(activity.getApplicationContext()), activity.getClass().getSimpleName(), ".html"
                }))));
        } else if (R.id.soldevo_locale_menu_save == itemId)
            activity.finish();
        else
            handled = false;

        // True for each of the four handled cases, false only when no branch matched.
        return handled;
    }

    /**
     * Reads a boolean with default false under the same key whitelist as putBooleanPreference.
     */
    public static boolean getPreferenceBoolean(Context context, String s, String s1) {
        SharedPreferences sharedpreferences = getPreferences(context, s);
        validateSecurePreferenceKey(s, s1);
        return sharedpreferences.getBoolean(s1, false);
    }

    /**
     * Returns true only when the intent's extras had to be cleared; a null intent or no extras
     * give false.
     */
    public static boolean clearCorruptExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            return clearCorruptBundle(bundle);
        } else {
            return false;
        }
    }

    /**
     * Empties a bundle whose contents cannot be unpacked and returns true in that case; a null or
     * readable bundle gives false.
     */
    public static boolean clearCorruptBundle(Bundle bundle) {
        boolean cleared = false;
        if (bundle != null) {
            try {
                // containsKey makes the Bundle unpack its contents, so any failure there is
                // treated as a damaged bundle and everything is cleared.
                bundle.containsKey(null);
            } catch (Exception exception) {
                bundle.clear();
                cleared = true;
            }
        }
        return cleared;
    }

    /**
     * Compares two bundles by content, recursing into nested bundles and comparing arrays element
     * by element. Two null bundles are equal; a null and a non-null bundle are not.
     */
    public static boolean bundlesEqual(Bundle bundle, Bundle otherBundle) {
        boolean equal;
        // Equal only when both are null.
        if (bundle == null || otherBundle == null) {
            equal = bundle == null && otherBundle == null;
            return equal;
        }

        Set<String> keys =  bundle.keySet();
        Set<String> otherKeys = otherBundle.keySet();
            (new Object[2])[0] = keys;
            (new Object[2])[1] = otherKeys;
            // Key sets must match exactly before any value is compared.
            if (!keys.equals(otherKeys)) return false;

        Iterator iterator = keys.iterator();
        while (iterator.hasNext())  {
            String key = (String)iterator.next();
            Object value = bundle.get(key);
            Object otherValue = otherBundle.get(key);
            // A null value under a key is equal only to a null value under the same key in the
            // other bundle.
            if (value == null && otherValue != null || value != null && otherValue == null) {
                (new Object[1])[0] = key;
                return false;
            }

            // Both values null: the key matches and the loop moves on.
            if (value == null && otherValue == null) {
                (new Object[1])[0] = key;
            } else if (value instanceof Bundle && otherValue instanceof Bundle) {
                    (new Object[1])[0] = key;
                    equal = bundlesEqual((Bundle)value, (Bundle)otherValue);
                if (!equal) {
                    (new Object[1])[0] = key;
                    return false;
                }

                (new Object[1])[0] = key;
            } else {
                // Reached with two non-null values that are not both bundles.
                Class valueClass = value.getClass();
                Class otherValueClass = otherValue.getClass();
                // When only one value is an array this test fails and the values go to equals
                // below, so they differ.
                if (valueClass.isArray() && otherValueClass.isArray()) {
                    (new Object[1])[0] = key;
                    Class componentType = valueClass.getComponentType();
                    Class otherComponentType = otherValueClass.getComponentType();
                    // Arrays of different element types never match, even with the same contents,
                    // for example an int[] and a long[] both holding 1 and 2.
                    if (componentType.equals(otherComponentType)) {
                        (new Object[1])[0] = key;
                        if (componentType.isPrimitive()) {
                        (new Object[2])[0] = key;
                        (new Object[2])[1] = componentType.toString();
                            // Arrays.equals is found with the exact array class as both parameter
                            // types, which selects the overload for that primitive type, for
                            // example int[] for an int[] value.
                            Boolean result = (Boolean)ReflectionUtils.invokeStatic(Arrays.class, "equals", new Class[] {
                                valueClass, valueClass
                            }, new Object[] {
                                value, otherValue
                            });
                            if (result) {
                                (new Object[3])[0] = key;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    valueClass
                                }, new Object[] {
                                    value
                                });
                            (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    valueClass
                            }, new Object[] {
                                   value
                            });
                            } else {
                                (new Object[3])[0] = key;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        valueClass
                                }, new Object[] {
                                        value
                                });
                                (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        valueClass
                                }, new Object[] {
                                        value
                                });
                                return false;
                            }
                        } else {
                        (new Object[2])[0] = key;
                        (new Object[2])[1] = componentType.toString();
                             // Object[] parameters accept any array of references, such as
                             // String[], and deepEquals also compares nested arrays by content.
                             Boolean result = (Boolean)ReflectionUtils.invokeStatic(Arrays.class, "deepEquals", new Class[] {
                                     Object[].class, Object[].class
                            }, new Object[] {
                                   value, otherValue
                            });
                            if (result) {
                             (new Object[3])[0] = key;
                            (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    Object[].class
                            }, new Object[] {
                                    value
                            });
                            (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                    Object[].class
                            }, new Object[] {
                                    value
                            });
                            } else {
                                (new Object[3])[0] = key;
                                (new Object[3])[1] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        Object[].class
                                }, new Object[] {
                                        value
                                });
                                (new Object[3])[2] = ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[] {
                                        Object[].class
                                }, new Object[] {
                                        value
                                });
                                return false;
                            }
                        }
                    } else {
                        (new Object[3])[0] = key;
                        (new Object[3])[1] = componentType.toString();
                    (new Object[3])[2] = otherComponentType.toString();
                        // Different element types end the comparison here.
                        return false;
                    }
                } else if (!value.equals(otherValue) || !otherValue.equals(value)) {
                    (new Object[3])[0] = key;
                    (new Object[3])[1] = value.toString();
                    (new Object[3])[2] = otherValue.toString();
                    // equals must hold in both directions, so a value whose equals accepts the
                    // other but not the reverse counts as different, for example Integer 1 against
                    // Long 1.
                    return false;
                } else {
                    (new Object[3])[0] = key;
                    (new Object[3])[1] = value.toString();
                    (new Object[3])[2] = otherValue.toString();
                }
            }
        }
            return true;
    }

    /**
     * True when the current location is inside the target circle and its accuracy is no worse than
     * getAdjustedRadius allows at that distance. Example: target radius 100, distance 50 allows
     * accuracy up to 180, so 170 is within and 190 is not.
     */
    public static boolean isWithinTarget(StrictLocation targetLocation, StrictLocation currentLocation) {
        boolean within = true;

        if (targetLocation == null) {
            throw new IllegalArgumentException("targetLocation cannot be null");
        }
        if (currentLocation == null) {
            throw new IllegalArgumentException("currentLocation cannot be null");
        }
        float currentRadius = currentLocation.getRadius();
        float targetRadius = targetLocation.getRadius();
        float distance = targetLocation.distanceTo(currentLocation);
        (new Object[8])[0] = Double.valueOf(targetLocation.getLatitude());
        (new Object[8])[1] = Double.valueOf(targetLocation.getLongitude());
        (new Object[8])[2] = Float.valueOf(targetLocation.getRadius());
        (new Object[8])[3] = Float.valueOf(getAdjustedRadius(targetRadius, distance));
        (new Object[8])[4] = Float.valueOf(distance);
        (new Object[8])[5] = Double.valueOf(currentLocation.getLatitude());
        (new Object[8])[6] = Double.valueOf(currentLocation.getLongitude());
        (new Object[8])[7] = Float.valueOf(currentLocation.getRadius());
        // Either a centre outside the target circle or an accuracy beyond the adjusted radius
        // rules the location out; a NaN distance ranks above every number and also rules it out.
        if (Float.compare(distance, targetRadius) > 0 || Float.compare(currentRadius, getAdjustedRadius(targetRadius, distance)) > 0) {
            within = false;
        }
        return within;
    }

    /**
     * Deletes a file, or a directory and everything under it, depth first. It stops at the first
     * child that cannot be deleted and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        // Only an existing directory is walked; a plain file goes straight to delete.
        if (file.exists() && file.isDirectory())
            for (String childName : file.list()) {
                if (!deleteRecursively(new File(file, childName)))
                    return false;
            }

        // A path that does not exist gives false, because File.delete fails on it.
        return file.delete();
    }

    /**
     * Renames from onto to while holding an exclusive file lock on the destination, and returns
     * true only if the rename succeeded. A failure to open or lock the destination gives false
     * instead of an exception.
     */
    public static boolean moveFileSafely(File from, File to) {
        boolean renamed = false;
        if (from == null) {
            throw new IllegalArgumentException("from cannot be null");

        } else if (to == null) {

            throw new IllegalArgumentException("to cannot be null");
        }
            try {
                FileLock lock = null;
                // Mode rws creates the destination when it is missing, so the lock can be taken
                // before the rename.
                final RandomAccessFile file = new RandomAccessFile(to, "rws");
                final FileChannel channel = file.getChannel();
                try {
                    // lock() waits until no other process holds a lock on the destination.
                    lock = channel.lock();
                    // renameTo reports failure with false rather than an exception, and that value
                    // is the result.
                    renamed = from.renameTo(to);
                } finally {
                    if (lock != null)
                        lock.release();
                    file.close();
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }
        // Still false when opening, locking or closing threw, since renamed is only set by the
        // rename.
        return renamed;
    }

    /**
     * Migrates one stored condition or setting across versions oldVersion to newVersion. type
     * selects the component map and must be 0 or 1. A branch matches on both the activity class and the package. Returns
     * null when nothing applies, and otherwise rows with package, activity_class, blurb and
     * serialized_bundle.
     */
    public static ContentValues[] upgradeComponentValues(Context context, int type, String packageName, String activityClassName, String blurb, Bundle bundle, int oldVersion,
                                                  int newVersion) throws BundleException, NotSerializableException, ClassNotFoundException {
        // Each upgrade step below runs only when the version range crosses its threshold:
        // oldVersion below it and newVersion at or above it. Example: 1500 to 3005 crosses both
        // 1999 and 3005, while 2000 to 3005 runs only the 3005 step.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // type picks which plugin map of the manager is used to check the rows at the end.
        if (type != 0 && 1 != type) {
            throw new IllegalArgumentException("invalid type");
        }
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        if (activityClassName == null) {
            throw new IllegalArgumentException("activityClassName cannot be null");
        }
        if (bundle == null) {
            throw new IllegalArgumentException("toUpgrade cannot be null");
        }
        // Equal versions are allowed; they cross no threshold, so the method returns null.
        if (oldVersion > newVersion) {
            throw new IllegalArgumentException("oldVersion cannot be greater than newVersion");
        }
        Logger.info("Upgrading component packageName=%s, activityClassName=%s, blurb=%s, toUpgrade=%s, oldVersion=%d, newVersion=%d", new Object[] {
                packageName, activityClassName, blurb, bundleToString(bundle), Integer.valueOf(oldVersion), Integer.valueOf(newVersion)
        });
        // null means no row needs rewriting; callers keep the stored entry as it is.
        ContentValues rows[] = null;
        // Components of this app must also match on package, so an entry from another package with
        // the same class name is not touched.
        if (BatteryConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Battery condition");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues batteryRow = new ContentValues(5);
                batteryRow.put("package", packageName);
                batteryRow.put("activity_class", activityClassName);
                batteryRow.put("blurb", blurb);
                Bundle batteryBundle = new Bundle();
                // Bundle.getInt returns 0 for a missing key, so a missing type is stored as 0.
                batteryBundle.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", bundle.getInt("com.soldevo.locale.condition.battery.extra.TYPE"));
                // The level is copied only when present, so its absence stays visible in the new
                // bundle.
                if (bundle.containsKey("com.soldevo.locale.condition.battery.extra.LEVEL"))
                    batteryBundle.putInt("com.soldevo.locale.condition.battery.extra.INT_LEVEL", bundle.getInt("com.soldevo.locale.condition.battery.extra.LEVEL"));
                batteryRow.put("serialized_bundle", serializeBundle(batteryBundle));
                rows = (new ContentValues[] {
                        batteryRow
                });
            }
        } else if (BluetoothSettingActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Bluetooth setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues bluetoothRow = new ContentValues(5);
                bluetoothRow.put("package", packageName);
                bluetoothRow.put("activity_class", activityClassName);
                bluetoothRow.put("blurb", blurb);
                Bundle bluetoothBundle = new Bundle();
                // The old setting kept its state under a network key; the new bundle has one
                // boolean per setting.
                bluetoothBundle.putBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", bundle.getBoolean("com.soldevo.locale.setting.network.BLUETOOTH"));
                bluetoothRow.put("serialized_bundle", serializeBundle(bluetoothBundle));
                rows = (new ContentValues[] {
                        bluetoothRow
                });
            }
        } else if (CalendarConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Calendar condition");
            // The calendar condition goes through the same contact upgrade, which can turn one
            // entry into several rows.
            rows = upgradeContactValues(context, packageName, activityClassName, blurb, bundle, oldVersion, newVersion);
        } else if (ContactConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Caller condition");
            rows = upgradeContactValues(context, packageName, activityClassName, blurb, bundle, oldVersion, newVersion);
        } else if (("com.soldevo.locale.ui.activities.BrightnessSettingActivity".equals(activityClassName) || DisplayBrightnessSettingActivity.class.getName().equals(activityClassName)) && context.getPackageName().equals(packageName)) {
            // Two class names are accepted: the older brightness class and the current display
            // brightness class.
            Logger.debug("Upgrading Display Brightness setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues brightnessRow = new ContentValues(5);
                brightnessRow.put("package", packageName);
                brightnessRow.put("activity_class", activityClassName);
                brightnessRow.put("blurb", blurb);
                Bundle brightnessBundle = new Bundle();
                brightnessBundle.putBoolean("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS", bundle.getBoolean("com.soldevo.locale.setting.brightness.EXTRA_AUTOBRIGHTNESS"));
                if (bundle.containsKey("com.soldevo.locale.setting.brightness.EXTRA_BRIGHTNESS"))
                    brightnessBundle.putInt("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS", bundle.getInt("com.soldevo.locale.setting.brightness.EXTRA_BRIGHTNESS"));
                brightnessRow.put("serialized_bundle", serializeBundle(brightnessBundle));
                rows = (new ContentValues[] {
                        brightnessRow
                });
            }
            // This step builds on the 1999 step when that step ran by decoding its row; otherwise
            // it reads the incoming bundle and makes a fresh row.
            if (oldVersion < 3005 && newVersion >= 3005) {
                ContentValues displayBrightnessRow = null;
                Bundle brightnessSource = null;
                // rows is set only by the 1999 step at this point, so a non-null value always
                // holds that single row.
                if (rows != null) {
                    displayBrightnessRow = rows[0];
                    brightnessSource = deserializeBundle(rows[0].getAsByteArray("serialized_bundle"));
                } else {
                    brightnessSource = bundle;
                    displayBrightnessRow = new ContentValues(5);
                    rows = (new ContentValues[] {
                            displayBrightnessRow
                    });
                }
                Bundle displayBrightnessBundle = new Bundle();
                // Auto brightness is read from the key name written by the 1999 step, or from the
                // new key when the entry already used it; with neither, getBoolean gives false.
                if (brightnessSource.containsKey("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS"))
                    displayBrightnessBundle.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", brightnessSource.getBoolean("com.soldevo.locale.setting.brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
                else
                    displayBrightnessBundle.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", brightnessSource.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
                if (brightnessSource.containsKey("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS"))
                    displayBrightnessBundle.putInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", brightnessSource.getInt("com.soldevo.locale.setting.brightness.extra.INT_BRIGHTNESS"));
                // When both brightness keys are present this second put wins, so the new key name
                // takes priority.
                if (brightnessSource.containsKey("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"))
                    displayBrightnessBundle.putInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", brightnessSource.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"));
                displayBrightnessRow.put("package", packageName);
                // The row is moved to the display brightness class even when it came from the
                // older class name.
                displayBrightnessRow.put("activity_class", DisplayBrightnessSettingActivity.class.getName());
                displayBrightnessRow.put("blurb", blurb);
                displayBrightnessRow.put("serialized_bundle", serializeBundle(displayBrightnessBundle));
            }
        } else if (("com.soldevo.locale.ui.activities.ScreenTimeoutSettingActivity".equals(activityClassName) || DisplaySleepSettingActivity.class.getName().equals(activityClassName)) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Display Sleep setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues screenTimeoutRow = new ContentValues(5);
                screenTimeoutRow.put("package", packageName);
                screenTimeoutRow.put("activity_class", activityClassName);
                screenTimeoutRow.put("blurb", blurb);
                Bundle screenTimeoutBundle = new Bundle();
                screenTimeoutBundle.putInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.displaytimeout.EXTRA_TIMEOUT"));
                screenTimeoutRow.put("serialized_bundle", serializeBundle(screenTimeoutBundle));
                rows = (new ContentValues[] {
                        screenTimeoutRow
                });
            }
            // Like the brightness step, this one reads the 1999 step's output when that step ran
            // and the incoming bundle otherwise.
            if (oldVersion < 3005 && newVersion >= 3005) {
                Bundle displaySleepBundle = new Bundle();
                if (rows != null)
                    bundle = deserializeBundle(rows[0].getAsByteArray("serialized_bundle"));
                // An entry already on the new class without the old timeout key is left as it is,
                // and rows may stay null.
                if (bundle.containsKey("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT") || !DisplaySleepSettingActivity.class.getName().equals(activityClassName)) {
                    // A stored timeout of exactly 1200000 is written as 1800000; any other value
                    // is copied as it is.
                    if (bundle.containsKey("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"))
                        if (1200000L == (long)bundle.getInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"))
                            displaySleepBundle.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", 1800000);
                        else
                            displaySleepBundle.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.screentimeout.extra.INT_TIMEOUT"));
                    else
                        displaySleepBundle.putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT"));
                    ContentValues displaySleepRow = new ContentValues(5);
                    displaySleepRow.put("package", packageName);
                    displaySleepRow.put("activity_class", DisplaySleepSettingActivity.class.getName());
                    displaySleepRow.put("blurb", blurb);
                    displaySleepRow.put("serialized_bundle", serializeBundle(displaySleepBundle));
                    // With no 1999 row a one-element array is made; otherwise the 1999 row is
                    // replaced by the new one.
                    if (rows == null)
                        rows = new ContentValues[1];
                    rows[0] = displaySleepRow;
                }
            }
        } else if (LocationConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Location condition");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues locationRow = new ContentValues(5);
                locationRow.put("package", packageName);
                locationRow.put("activity_class", activityClassName);
                locationRow.put("blurb", blurb);
                Bundle locationBundle = new Bundle();
                // Latitude and longitude ints are copied as stored.
                locationBundle.putInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6", bundle.getInt("com.soldevo.locations.intent.extra.LATITUDE"));
                locationBundle.putInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6", bundle.getInt("com.soldevo.locations.intent.extra.LONGITUDE"));
                // The float radius is rounded to the nearest int, for example 150.6 becomes 151.
                locationBundle.putInt("com.soldevo.locale.condition.location.extra.INT_RADIUS", Math.round(bundle.getFloat("com.soldevo.locations.intent.extra.RADIUS")));
                locationRow.put("serialized_bundle", serializeBundle(locationBundle));
                rows = (new ContentValues[] {
                        locationRow
                });
            }
        } else if ("com.soldevo.locale.setting.media_volume.EditActivity".equals(activityClassName) && "com.soldevo.locale.setting.media_volume".equals(packageName)) {
            // The media volume entry belonged to a separate plugin package and is moved into this
            // app's package and activity class.
            Logger.debug("Upgrading Media Volume setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues mediaVolumeRow = new ContentValues(5);
                // package and activity_class come from this app, not from the arguments.
                mediaVolumeRow.put("package", context.getPackageName());
                mediaVolumeRow.put("activity_class", VolumeMediaSettingActivity.class.getName());
                mediaVolumeRow.put("blurb", blurb);
                if (bundle.containsKey("com.soldevo.locale.setting.MEDIA_VOLUME")) {
                    Bundle mediaVolumeBundle = new Bundle();
                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    // The stored volume is clamped to this device's maximum for stream 3, for
                    // example 20 becomes 15 when the maximum is 15.
                    int maxMediaVolume = audioManager.getStreamMaxVolume(3);
                    int mediaVolume = bundle.getInt("com.soldevo.locale.setting.MEDIA_VOLUME");
                    if (mediaVolume > maxMediaVolume)
                        mediaVolume = maxMediaVolume;
                    mediaVolumeBundle.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME", mediaVolume);
                    mediaVolumeBundle.putInt("com.soldevo.locale.setting.volume_media.extra.INT_MEDIA_VOLUME_MAX", maxMediaVolume);
                    // Without the old volume key the incoming bundle is serialized unchanged.
                    bundle = mediaVolumeBundle;
                }
                mediaVolumeRow.put("serialized_bundle", serializeBundle(bundle));
                rows = (new ContentValues[] {
                        mediaVolumeRow
                });
            }
        } else if (OrientationConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Orientation condition");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues orientationRow = new ContentValues(5);
                orientationRow.put("package", packageName);
                orientationRow.put("activity_class", activityClassName);
                orientationRow.put("blurb", blurb);
                Bundle orientationBundle = new Bundle();
                orientationBundle.putInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE", bundle.getInt("com.soldevo.locale.condition.orientation.extra.ORIENTATION"));
                orientationRow.put("serialized_bundle", serializeBundle(orientationBundle));
                rows = (new ContentValues[] {
                        orientationRow
                });
            }
        } else if (RingtoneSettingActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Ringtone setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues ringtoneRow = new ContentValues(5);
                ringtoneRow.put("package", packageName);
                ringtoneRow.put("activity_class", activityClassName);
                ringtoneRow.put("blurb", blurb);
                Bundle ringtoneBundle = new Bundle();
                ringtoneBundle.putString("com.soldevo.locale.setting.ringtone.extra.STRING_URI", bundle.getString("com.soldevo.locale.setting.ringtone.RINGTONE_URI"));
                ringtoneRow.put("serialized_bundle", serializeBundle(ringtoneBundle));
                rows = (new ContentValues[] {
                        ringtoneRow
                });
            }
            if (oldVersion < 3005 && newVersion >= 3005) {
                Bundle ringtoneNameBundle;
                // Without a 1999 row the incoming bundle is copied so that adding the name does
                // not change the caller's bundle.
                if (rows == null)
                    ringtoneNameBundle = new Bundle(bundle);
                else
                    ringtoneNameBundle = deserializeBundle(rows[0].getAsByteArray("serialized_bundle"));
                // The blurb becomes the ringtone name only when no name is stored; an entry that
                // already has one gets no new row from this step.
                if (!ringtoneNameBundle.containsKey("com.soldevo.locale.setting.ringtone.extra.STRING_NAME")) {
                    ringtoneNameBundle.putString("com.soldevo.locale.setting.ringtone.extra.STRING_NAME", blurb);
                    if (rows != null) {
                        rows[0].put("serialized_bundle", serializeBundle(ringtoneNameBundle));
                    } else {
                        ContentValues ringtoneNameRow = new ContentValues(5);
                        ringtoneNameRow.put("package", packageName);
                        ringtoneNameRow.put("activity_class", activityClassName);
                        ringtoneNameRow.put("blurb", blurb);
                        ringtoneNameRow.put("serialized_bundle", serializeBundle(ringtoneNameBundle));
                        rows = (new ContentValues[] {
                                ringtoneNameRow
                        });
                    }
                }
            }
        } else if ("com.soldevo.locale.setting.shortcut.PickShortcut".equals(activityClassName) && "com.soldevo.locale.setting.shortcut".equals(packageName)) {
            // The shortcut entry came from a separate plugin package and is moved into this app's
            // shortcut setting.
            Logger.debug("Upgrading Shortcut setting");
            // Both the package and class keys must be present, otherwise the entry is left as it
            // is.
            if (oldVersion < 3005 && newVersion >= 3005 && bundle.containsKey("com.soldevo.locale.setting.shortcut.extra.PACKAGE") && bundle.containsKey("com.soldevo.locale.setting.shortcut.extra.CLASS")) {
                ContentValues shortcutRow = new ContentValues(5);
                shortcutRow.put("package", context.getPackageName());
                shortcutRow.put("activity_class", ShortcutSettingActivity.class.getName());
                shortcutRow.put("blurb", blurb);
                Bundle shortcutBundle = new Bundle();
                shortcutBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE", bundle.getString("com.soldevo.locale.setting.shortcut.extra.PACKAGE"));
                shortcutBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS", bundle.getString("com.soldevo.locale.setting.shortcut.extra.CLASS"));
                // Upgraded shortcuts are always of type app.
                shortcutBundle.putString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE", "app");
                shortcutRow.put("serialized_bundle", serializeBundle(shortcutBundle));
                rows = (new ContentValues[] {
                        shortcutRow
                });
            }
        } else if (TimeConditionActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName))  {
            Logger.debug("Upgrading Time condition");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues timeRow = new ContentValues(5);
                timeRow.put("package", packageName);
                timeRow.put("activity_class", activityClassName);
                timeRow.put("blurb", blurb);
                Bundle timeBundle = new Bundle();
                // The stored long values are narrowed to int for the new keys.
                timeBundle.putInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", (int)bundle.getLong("com.soldevo.locale.condition.time.extra.START_MILLIS"));
                timeBundle.putInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", (int)bundle.getLong("com.soldevo.locale.condition.time.extra.END_MILLIS"));
                // The day flags are copied as the same boolean array.
                timeBundle.putBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS", bundle.getBooleanArray("com.soldevo.locale.condition.time.extra.DAYS"));
                timeRow.put("serialized_bundle", serializeBundle(timeBundle));
                rows = (new ContentValues[] {
                        timeRow
                });
            }
        } else if (VolumeSettingActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Volume setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues volumeRow = new ContentValues(5);
                volumeRow.put("package", packageName);
                volumeRow.put("activity_class", activityClassName);
                volumeRow.put("blurb", blurb);
                Bundle volumeBundle = new Bundle();
                // Missing maxima are filled from this device's limits for streams 2 and 5, and
                // stored volumes above those limits are clamped.
                AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // When the old bundle stored its own maximum, the volume and maximum are copied
                // without clamping.
                if (!bundle.containsKey("com.soldevo.locale.setting.RINGER_VOLUME_MAX")) {
                    int maxRingerVolume = audiomanager.getStreamMaxVolume(2);
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX", maxRingerVolume);
                    if (bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME") > maxRingerVolume)
                        volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", maxRingerVolume);
                    else
                        volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME"));
                } else {
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME"));
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX", bundle.getInt("com.soldevo.locale.setting.RINGER_VOLUME_MAX"));
                }
                if (!bundle.containsKey("com.soldevo.locale.setting.NOTIFICATION_VOLUME_MAX")) {
                    int maxNotificationVolume = audiomanager.getStreamMaxVolume(5);
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX", maxNotificationVolume);
                    if (bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME") > maxNotificationVolume)
                        volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", maxNotificationVolume);
                    else
                        volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME"));
                } else {
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME"));
                    volumeBundle.putInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX", bundle.getInt("com.soldevo.locale.setting.NOTIFICATION_VOLUME_MAX"));
                }
                volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE", bundle.getBoolean("com.soldevo.locale.setting.RINGER_VIBRATE"));
                volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE", bundle.getBoolean("com.soldevo.locale.setting.NOTIFICATION_VIBRATE"));
                // With no stored advanced flag the mode is derived: advanced when the two volumes
                // sit at different fractions of their maxima or the vibrate flags differ. Example:
                // ringer 7 of 7 and notification 3 of 7 gives advanced mode.
                if (!bundle.containsKey("com.soldevo.locale.setting.volume.ADVANCED")) {
                    float ringerRatio = (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME") / (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX");
                    float notificationRatio = (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME") / (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX");
                    // A maximum of 0 makes the ratio NaN or infinite; Float.compare treats two NaN
                    // values as equal.
                    if (Float.compare(ringerRatio, notificationRatio) != 0 || volumeBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE") != volumeBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"))
                        volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", true);
                    else
                        volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", false);
                } else {
                    volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", bundle.getBoolean("com.soldevo.locale.setting.volume.ADVANCED"));
                }
                // This second check clears advanced mode whenever volumes and vibrate flags match,
                // even when the old bundle stored true.
                float ringerRatio = (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME") / (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_RINGER_VOLUME_MAX");
                float notificationRatio = (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME") / (float)volumeBundle.getInt("com.soldevo.locale.setting.volume.extra.INT_NOTIFICATION_VOLUME_MAX");
                if (Float.compare(ringerRatio, notificationRatio) == 0 && volumeBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_RINGER_VIBRATE") == volumeBundle.getBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_NOTIFICATION_VIBRATE"))
                    volumeBundle.putBoolean("com.soldevo.locale.setting.volume.extra.BOOLEAN_UI_ADVANCED_MODE", false);
                volumeRow.put("serialized_bundle", serializeBundle(volumeBundle));
                rows = (new ContentValues[] {
                        volumeRow
                });
            }
        } else if (WallpaperSettingActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Wallpaper setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues wallpaperRow = new ContentValues(5);
                wallpaperRow.put("package", packageName);
                wallpaperRow.put("activity_class", activityClassName);
                wallpaperRow.put("blurb", blurb);
                Bundle wallpaperBundle = new Bundle();
                // The wallpaper bytes are moved to the new key as the same array.
                wallpaperBundle.putByteArray("com.soldevo.locale.setting.wallpaper.extra.BYTE_ARRAY_WALLPAPER", bundle.getByteArray("com.soldevo.locale.setting.EXTRA_WALLPAPER"));
                wallpaperRow.put("serialized_bundle", serializeBundle(wallpaperBundle));
                rows = (new ContentValues[] {
                        wallpaperRow
                });
            }
        } else if (WifiSettingActivity.class.getName().equals(activityClassName) && context.getPackageName().equals(packageName)) {
            Logger.debug("Upgrading Wi-Fi setting");
            if (oldVersion < 1999 && newVersion >= 1999) {
                ContentValues wifiRow = new ContentValues(5);
                wifiRow.put("package", packageName);
                wifiRow.put("activity_class", activityClassName);
                wifiRow.put("blurb", blurb);
                Bundle wifiBundle = new Bundle();
                // As with Bluetooth, the state moves from a network key to a setting-specific key.
                wifiBundle.putBoolean("com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE", bundle.getBoolean("com.soldevo.locale.setting.network.WIFI"));
                wifiRow.put("serialized_bundle", serializeBundle(wifiBundle));
                rows = (new ContentValues[] {
                        wifiRow
                });
            }
        }
        // Each returned row must be non-null and carry all four columns; AssertionError is thrown
        // otherwise. An empty array from the contact upgrade passes.
        if (rows != null) {
            ContentValues[] rowsToCheck = rows;
            int size = rowsToCheck.length;
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                ContentValues row = rowsToCheck[rowIndex];
                if (row == null) {
                    throw new AssertionError("result cannot contain null entries");
                }
                if (!row.containsKey("activity_class")) {
                    throw new AssertionError(String.format("Column %s is missing", "activity_class"));
                }
                if (!row.containsKey("package")) {
                    throw new AssertionError(String.format("Column %s is missing", "package"));
                }
                if (!row.containsKey("serialized_bundle")) {
                    throw new AssertionError(String.format("Column %s is missing", "serialized_bundle"));
                }
                if (!row.containsKey("blurb")) {
                    throw new AssertionError(String.format("Column %s is missing", "blurb"));
                }
            }
        }
        // Each row's bundle is decoded again, which also confirms that the stored bytes read back.
        if (null != rows) {
            ContentValues upgradedRows[] = rows;
            int rowCount = upgradedRows.length;
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                ContentValues upgradedRow = upgradedRows[rowIndex];
                String rowPackage = upgradedRow.getAsString("package");
                String rowActivityClass = upgradedRow.getAsString("activity_class");
                Bundle upgradedBundle = deserializeBundle(upgradedRow.getAsByteArray("serialized_bundle"));
                // The plugin registered under this type and the row's flattened package and class
                // checks the new bundle; rows with no registered plugin are not checked.
                PluginComponent plugincomponent = (PluginComponent) LocaleApplication.getManager(context).getPlugins(type).get(PluginComponent.flattenName(rowPackage, rowActivityClass));
                if (plugincomponent != null)
                    plugincomponent.checkBundle(upgradedBundle);
                Logger.debug("Upgraded ContentValues are: %s", new Object[] {
                        upgradedRow
                });
                Logger.debug("Upgraded Bundle is: %s", new Object[] {
                        bundleToString(upgradedBundle)
                });
            }

        }
        return rows;
    }

    /**
     * Upgrades a calendar or contact condition across the 1999 step and returns null outside that
     * range. A single contact keeps its selected id as lookup key in one row; a group becomes one
     * row per contact found in it, possibly none.
     */
    private static ContentValues[] upgradeContactValues(Context context, String packageName, String activityClassName, String blurb, Bundle bundle, int oldVersion, int newVersion)
            throws NotSerializableException {
        ContentValues rows[] = null;
        // Only the 1999 step exists, so a range that does not cross it returns null.
        if (oldVersion < 1999 && newVersion >= 1999) {
        // Group entries stored a group id, which is expanded into the contacts belonging to it.
        if (bundle.getBoolean("com.soldevo.locale.condition.contact.extra.IS_GROUP")) {
        (new Object[1])[0] = bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID");
            ArrayList lookupKeys = new ArrayList();
            Cursor cursor = null;
            try {
                String selection;
                    // The id is passed as a bound selection argument instead of being pasted into
                    // the SQL, so its characters need no escaping.
                    selection = String.format("%s = ?", "data1");
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, (new String[] {
                        "lookup"
                }), selection, (new String[] {
                        bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID")
                }), null);
                int lookupColumn = cursor.getColumnIndexOrThrow("lookup");
                // Each matching data row adds its lookup key, so the order follows the cursor and
                // repeats are kept.
                if (cursor.moveToFirst())
                    do
                        lookupKeys.add(cursor.getString(lookupColumn));
                    while (cursor.moveToNext());
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
                // An empty group yields an empty array rather than null, so the caller deletes the
                // entry rather than keeping it.
                if (lookupKeys.isEmpty()) {
                    rows = new ContentValues[0];
                } else {
                    rows = new ContentValues[lookupKeys.size()];
                    for (int index = 0; index < lookupKeys.size(); index++) {
                        ContentValues row = new ContentValues();
                        row.put("package", packageName);
                        row.put("activity_class", activityClassName);
                    (new Object[1])[0] = lookupKeys.get(index);
                    Bundle lookupBundle = new Bundle();
                    lookupBundle.putString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", (String) lookupKeys.get(index));
                    row.put("serialized_bundle", serializeBundle(lookupBundle));
                    cursor = null;
                    try {
                            // Each contact's display name is looked up by its lookup key to become
                            // that row's blurb.
                            cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, (String)lookupKeys.get(index)), (new String[] {
                                    "display_name"
                            }), null, null, null);
                        // A contact that no longer resolves gets the system unknown-name string as
                        // blurb.
                        if (cursor.moveToFirst()) {
                                int nameColumn = cursor.getColumnIndexOrThrow("display_name");
                                row.put("blurb", cursor.getString(nameColumn));
                        } else
                            row.put("blurb", context.getString(android.R.string.unknownName));
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                    rows[index] = row;
                    }
                }
        } else {
            // A single contact keeps its selected id, now stored as the lookup key.
            Bundle contactBundle = new Bundle();
            contactBundle.putString("com.soldevo.locale.condition.contact.extra.STRING_LOOKUP_KEY", bundle.getString("com.soldevo.locale.condition.contact.extra.SELECTED_ID"));
            ContentValues contactRow = new ContentValues(5);
            contactRow.put("package", packageName);
            contactRow.put("activity_class", activityClassName);
        contactRow.put("blurb", blurb);
            contactRow.put("serialized_bundle", serializeBundle(contactBundle));
                rows = (new ContentValues[] {
                    contactRow
            });
        }}
        return rows;
    }

    /**
     * Returns the position of resourceId in array arrayResId, or throws NoSuchElementException.
     * The array is recycled even on the early return.
     */
    public static int getTypedArrayIndex(Context context, int arrayResId, int resourceId) {
        if (context != null){
            TypedArray typedarray = null;
            try {
                typedarray = context.getResources().obtainTypedArray(arrayResId);
                // Returns the first match. getResourceId gives 0 for entries that are not
                // resources, so resourceId 0 matches the first such entry.
                for (int k = 0; k < typedarray.length(); k++)
                    if (typedarray.getResourceId(k, 0) == resourceId)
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

    /**
     * Reads a long with default 0 under the same key whitelist as putLongPreference.
     */
    public static long getPreferenceLong(Context context, String s, String s1) {
        SharedPreferences sharedpreferences = getPreferences(context, s);
        throwIfInvalidPreferenceKey(s, s1);
        return sharedpreferences.getLong(s1, 0L);
    }

    /**
     * Returns the application context of the given context, or the context itself when it has none
     * or when asking for it throws UnsupportedOperationException.
     */
    public static Context getAppContext(Context context){
        if (context != null) {
            if (context instanceof Activity) {
                new Exception();
            } else if (context instanceof Service) {
                new Exception();
            }
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }  Context fallbackContext = context;

        // Holding the application context keeps long-lived objects from keeping an Activity or
        // Service alive.
        try {
            Context appContext = context.getApplicationContext();
            if (appContext != null) return appContext;
            else return context;
        } catch (UnsupportedOperationException _ex){
            return fallbackContext;
        }
    }

    /**
     * Looks up up to eight places matching query through the platform Geocoder, with up to seven
     * attempts one second apart. It does not check Geocoder.isPresent; getPlaceDetails and
     * searchPlaces check that before calling it.
     */
    public static PlaceSearchResult geocodeByName(Context context, String query) {
        if(context != null){
        if (query != null) {
            if (!ConnectivityChecker.hasInternet(context)) {
                return new PlaceSearchResult(PlaceStatus.NO_CONNECTIVITY, (byte) 0);
            }

             // Results follow the device's default locale.
             Geocoder geocoder = new Geocoder(context, Locale.getDefault());
             List addresses = null;
             boolean failed = false;
                   for (int k = 0; k < 7; k++) {
                       (new Object[2])[0] = Integer.valueOf(k + 1);
                       (new Object[2])[1] = Integer.valueOf(7);
                       failed = false;
                       try {
                           // At most eight addresses are requested; a success on any attempt ends
                           // the loop.
                           addresses = geocoder.getFromLocationName(query, 8);
                        break;
                    } catch (IOException ioexception) {
                        failed = true;
                        SystemClock.sleep(1000);
                    }
                }
                   // Only the last attempt counts, as in reverseGeocode.
                   if (failed)
                     return new PlaceSearchResult(PlaceStatus.UNKNOWN_ERROR, (byte) 0);
                   if (addresses == null || addresses.isEmpty())
                       return new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);

            (new Object[1])[0] = addresses.toString();
                   ArrayList places = new ArrayList();
                   Iterator iterator = addresses.iterator();
                   do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                                      Address address = (Address) iterator.next();
                    if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            places.add(toPlaceResult(address));
                    }
                } while (true);

                    if (places.isEmpty())
                        return new PlaceSearchResult(PlaceStatus.ZERO_RESULTS, (byte) 0);
            return new PlaceSearchResult(places, new LinkedList(), (byte) 0);

        } else {
            throw new IllegalArgumentException("query cannot be null");
        }}
        else
            throw new IllegalArgumentException("context cannot be null");

    }

    /**
     * Parses a place details response into one PlaceDetails with its name, formatted address and
     * micro-degree coordinates, plus the attribution strings. Any non-OK status is passed through
     * with no places.
     */
    private static PlaceSearchResult parseGeocodeResult(JSONObject jsonobject) {
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
           PlaceSearchResult  result = null;
            if (PlaceStatus.OK == placestatus) {
                try {
                    // html_attributions is required; a response without it is treated as
                    // FATAL_ERROR.
                    final JSONArray jsonarray = jsonobject.getJSONArray("html_attributions");
                    List attributions = null;
                    if (jsonarray.length() == 0) {
                        attributions = new LinkedList();
                    } else {
                        attributions = new LinkedList();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            attributions.add(jsonarray.getString(i));
                        }
                    }

                    // name, formatted_address and geometry.location are required as well; any
                    // missing field also gives FATAL_ERROR.
                    JSONObject resultJson = jsonobject.getJSONObject("result");
                    JSONObject locationJson = resultJson.getJSONObject("geometry").getJSONObject("location");
                    List places = new LinkedList();
                    // Degrees become micro-degrees by rounding, for example lat 37.4219999 becomes
                    // 37422000.
                    places.add(new PlaceDetails(resultJson.getString("name"), resultJson.getString("formatted_address"),
                            (int) Math.round(locationJson.getDouble("lat") * 1000000D),
                            (int) Math.round(locationJson.getDouble("lng") * 1000000D), (byte) 0));
                    result = new PlaceSearchResult(places, attributions, (byte) 0);
                } catch (JSONException jsonexception) {
                    result = new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                }
            } else {
                // ZERO_RESULTS, UNKNOWN_STATUS and the other statuses come back with no places.
                result = new PlaceSearchResult(placestatus, (byte) 0);
            }
            return result;
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    /**
     * Picks the LocationFix whose radius, grown with age by estimateAccuracy, is smallest. The
     * list must be non-empty with no null entries and no entries without a location; on a tie the
     * earlier entry wins. Example: radius 50 aged 10 s scores about 67.88 and radius 60 aged 1 s
     * about 61.79, so the second wins.
     */
    public static LocationFix findClosestLocation(List resultsToSearch) {
        LocationFix foundResult = null;
        if (resultsToSearch != null) {
            if (!resultsToSearch.isEmpty()) {
                // Good entries continue; a null entry skips the location check and reaches the
                // null-element throw below.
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
        // One timestamp is used for every entry so all ages are measured from the same moment;
        // estimateAccuracy throws if an entry's time is later than it.
        long now = SystemClock.elapsedRealtime();
        foundResult = (LocationFix) resultsToSearch.get(0);
        float  minAccuracy = LocaleHelper.estimateAccuracy(foundResult, now);
        final int numResults = resultsToSearch.size();
        for (int i = 1; i < numResults; i++) {
            LocationFix result = (LocationFix) resultsToSearch.get(i);
            float resultAccuracy = LocaleHelper.estimateAccuracy(result, now);
            // Strictly greater, so an entry with the same score does not replace the current
            // choice.
            if (Float.compare(minAccuracy, resultAccuracy) > 0) {
                minAccuracy = resultAccuracy;
                foundResult = result;
            }
        }
        return foundResult;
    }

    /**
     * Form-encodes text as UTF-8, for example New York & Co becomes New+York+%26+Co.
     */
    private static String urlEncode(String text) {
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            throw new RuntimeException(unsupportedencodingexception);
        }
    }

    /**
     * Whitelist used for boolean preferences: six keys for the main file, two for the installation
     * file, and no check for other file names.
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
     * True when value lies in [center - tolerance, center + tolerance], inclusive. Example:
     * center = 10, tolerance = 2 accepts 8 through 12.
     */
    public static boolean isWithinRange(float center, float tolerance, float value) {
        // The range is inclusive at both ends; a NaN value fails the upper comparison and gives
        // false, and a negative tolerance makes the range empty.
        return Float.compare(center - tolerance, value) <= 0 && Float.compare(center + tolerance, value) >= 0;
    }

    /**
     * True unless the two circles touch or overlap, that is unless the distance between centres is
     * at most the sum of both radii. Example: radii 100 and 30 at distance 120 give false, at
     * distance 140 true.
     */
    public static boolean isBeyondCombinedRadius(StrictLocation targetLocation, StrictLocation currentLocation) {
        boolean beyond = true;
        if (targetLocation == null) {
            throw new IllegalArgumentException("targetLocation cannot be null");
        }
        if (currentLocation ==null) {
            throw new IllegalArgumentException("currentLocation cannot be null");
        }
        float currentRadius =  currentLocation.getRadius();
        float targetRadius = targetLocation.getRadius();
        float distance = targetLocation.distanceTo(currentLocation);
        // getAdjustedRadius still checks its arguments, so a target radius below 1 throws here
        // even though the result only compares against the radius sum.
        float adjustedRadius = getAdjustedRadius(targetRadius, distance);
        (new Object[8])[0] = Double.valueOf(targetLocation.getLatitude());
        (new Object[8])[1] = Double.valueOf(targetLocation.getLongitude());
        (new Object[8])[2] = Float.valueOf(targetLocation.getRadius());
        (new Object[8])[3] = Float.valueOf(adjustedRadius);
        (new Object[8])[4] = Float.valueOf(distance);
        (new Object[8])[5] = Double.valueOf(currentLocation.getLatitude());
        (new Object[8])[6] = Double.valueOf(currentLocation.getLongitude());
        (new Object[8])[7] = Float.valueOf(currentLocation.getRadius());
        // Touching circles count as not beyond, because equality passes <= 0.
        if (Float.compare(distance, currentRadius + targetRadius) <= 0) {
            beyond = false;
        }
        return beyond;
    }

    /*
     * Format: a version int, then a flag before each entry (1 = another entry follows, 0 = end), the entry type
     * (0 = Serializable, 1 = nested Bundle), the key and the value.
     */
    public static byte[] serializeBundle(Bundle bundle) throws NotSerializableException {
        // Example: a bundle holding only key a with Integer 1 is written as version 1, flag 1,
        // type 0, the key a, the Integer 1 and a final flag 0.
        if (bundle != null) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            ObjectOutputStream objectoutputstream = null;
              try {
                objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
                // Version 1 is the only one deserializeBundle accepts.
                objectoutputstream.writeInt(1);
                // Keys are written in case-insensitive order, so the same content gives the same
                // order of entries on every call.
                Set keys = new TreeSet(new CaseInsensitiveStringComparator());
                keys.addAll(bundle.keySet());
                int keyCount = keys.size();
                // The first flag tells whether any entry follows; an empty bundle is just the
                // version and a 0.
                if (keyCount == 0) {
                    objectoutputstream.writeInt(0);
                } else {
                    objectoutputstream.writeInt(1);
                }
                int written = 0;
                Iterator iterator = keys.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    String  key = (String) iterator.next();
                    Object value = bundle.get(key);
                    (new Object[1])[0] = key;
                    // Nested bundles are stored as their own serialized byte arrays, which
                    // deserializeBundle decodes recursively.
                    if (value instanceof Bundle) {
                        objectoutputstream.writeInt(1);
                        objectoutputstream.writeObject(key);
                        objectoutputstream.writeObject(serializeBundle((Bundle) value));
                    } else {
                           // Null values pass and are written as null objects; other values must
                           // be Serializable, or the whole call fails with the key named in the
                           // message.
                           if (!(value instanceof Serializable) && value != null) {
                                  throw new NotSerializableException(String.format("Key \"%s\"'s value %s isn't Serializable.  Only "
                                               + "primitives or objects implementing Serializable can be stored.  "
                                           + "Parcelable is not stable for long-term storage.",
                                   key, bundle.get(key).toString()));
                           }
                          objectoutputstream.writeInt(0);
                          objectoutputstream.writeObject(key);
                          objectoutputstream.writeObject(bundle.get(key));
                    }
                          // After each entry the flag is 0 when it was the last and 1 when another
                          // follows.
                          written++;
                          if (written == keyCount) {
                            objectoutputstream.writeInt(0);
                          } else {
                            objectoutputstream.writeInt(1);
                           }

                } while (true);
            }catch (NotSerializableException notserializableexception) {
                // Passed through as the checked exception callers declare, rather than wrapped
                // like other I/O errors.
                throw notserializableexception;
            }catch (IOException ioexception) {
                throw new RuntimeException("IOException when serializing to byte[]", ioexception);
            } finally {
                if (objectoutputstream != null)
                    try {
                        objectoutputstream.close();
                    } catch (IOException ioexception1) {
                        throw new RuntimeException("IOException when closing ObjectOutputStream", ioexception1);
                    }
            }
            // Read after the finally block has closed, and so flushed, the stream.
            return bytearrayoutputstream.toByteArray();
        } else {
            throw new IllegalArgumentException("bundle cannot be null");
        }
    }

    /**
     * Returns the resource id at index in array arrayResId; the array is recycled on every path.
     */
    public static int getTypedResourceId(Context context, int arrayResId, int index) {
        if (context != null) {
            TypedArray typedarray = null;
            int resourceId;
            try {
                typedarray = context.getResources().obtainTypedArray(arrayResId);
                resourceId = typedarray.getResourceId(index, 0);
                // An entry with no resource id yields 0 and is reported as
                // IndexOutOfBoundsException.
                if (resourceId == 0)
                    throw new IndexOutOfBoundsException();
            } finally {
                if (typedarray != null)
                    typedarray.recycle();
            }
            return resourceId;
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Parses a nearby search response into a PlaceDetails per result plus the attribution strings;
     * a non-OK status comes back with no places.
     */
    private static PlaceSearchResult parseNearbyResults(JSONObject jsonobject) {
        if (jsonobject != null) {
            PlaceStatus placestatus = parseStatus(jsonobject);
            if (PlaceStatus.OK == placestatus) {
                final List places = new LinkedList();
                List attributions;
                JSONArray results = null;
                try {
                    // Both html_attributions and results are required; a response missing either
                    // gives FATAL_ERROR.
                    final JSONArray jsonarray = jsonobject.getJSONArray("html_attributions");
                    if (jsonarray.length() == 0) {
                        attributions = new LinkedList();
                    } else {
                        attributions = new LinkedList();
                        for (int i = 0; i < jsonarray.length(); i++)
                            attributions.add(jsonarray.getString(i));
                    }
                    results = jsonobject.getJSONArray("results");

                } catch (JSONException jsonexception) {
                    return new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                }
                // One malformed result discards the whole response with FATAL_ERROR, not only that
                // result.
                for (int j = 0; j < results.length(); j++)
                    try {
                        JSONObject resultJson = results.getJSONObject(j);
                        JSONObject locationJson = resultJson.getJSONObject("geometry").getJSONObject("location");
                        // vicinity is optional and becomes a null description when absent; name
                        // and coordinates are required.
                        places.add(new PlaceDetails(resultJson.getString("name"), resultJson.has("vicinity") ? resultJson.getString("vicinity") : null, (int) Math.round(locationJson.getDouble("lat") * 1000000D), (int) Math.round(locationJson.getDouble("lng") * 1000000D), (byte) 0));
                    } catch (JSONException jsonexception1) {
                        return new PlaceSearchResult(PlaceStatus.FATAL_ERROR, (byte) 0);
                    }
                     PlaceSearchResult   result = new PlaceSearchResult(places, attributions, (byte) 0);
                return result;
            }
            // The parsed status is returned as it is with no places.
            return new PlaceSearchResult(placestatus, (byte) 0);
        } else {
            throw new IllegalArgumentException("json cannot be null");
        }
    }

    /**
     * Returns a subdirectory path under the internal cache, or a private directory from
     * Context.getDir when the cache is missing or not readable and writable. The cache path is not
     * created, so it may not exist when returned; null comes back only when a file at that path
     * cannot be deleted.
     */
    public static File getCacheSubDirectory(Context context, String subDirectory) {
        boolean deleted = false;
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (TextUtils.isEmpty(subDirectory)) {
            throw new IllegalArgumentException("subDirectory cannot be null or empty");
        }
        final File cacheDir = context.getCacheDir();

        File tempDir = null;

        // Only a usable cache directory is used; otherwise getDir supplies, and creates, a
        // directory with this name.
        if (cacheDir != null && cacheDir.canRead() && cacheDir.canWrite()) {
            tempDir = new File(cacheDir, subDirectory);
            if (tempDir.isFile()) {
                deleted = tempDir.delete();
                (new Object[1])[0] = Boolean.valueOf(deleted);
                if (!deleted)
                    return null;
            }
            // An existing directory is returned as it is; a missing one is returned unchanged for
            // the caller to create.
            if (tempDir.exists())
                (new Object[1])[0] = tempDir.getAbsolutePath();
        } else {
            // getDir creates the directory when needed, so this path exists when returned.
            tempDir = context.getDir(subDirectory, Context.MODE_PRIVATE);
        }
            return tempDir;


    }

    /**
     * Formats a bundle for logs as {key = value} pairs joined by commas, keys in case-insensitive
     * order and nested bundles formatted the same way. Example: key A with int[] {1, 2} and key b
     * with true gives {A = [1, 2]}, {b = true}. A null bundle gives null and an empty one gives
     * empty.
     */
    public static String bundleToString(Bundle bundle){
        if(bundle == null) {
            return "null";
        } else if (bundle.keySet().size() == 0) {
            return "empty";
        }
            // The same key order as serializeBundle, so logged bundles line up with stored ones.
            Set keys = new TreeSet(new CaseInsensitiveStringComparator());
            keys.addAll(bundle.keySet());

            StringBuilder stringbuilder = new StringBuilder();
            String valueString;
            Object value, displayKey;
        Iterator iter = keys.iterator();
        while ( iter.hasNext()) {

            String key = (String) iter.next();

                if (stringbuilder.length() > 0) {
                    stringbuilder.append(", ");
                }
                if (key == null) {
                    displayKey = "null";
                } else {
                    displayKey = key;
                }

                value = bundle.get(key);
                // String.format prints a null value as null.
                if (value == null) {
                    valueString = null;
                } else {
                    if (value instanceof Bundle) {
                        valueString = bundleToString((Bundle) value);

                    } else {
                        Class valueClass = value.getClass();
                        // Arrays are shown by content: primitive arrays through the matching
                        // Arrays.toString overload, reference arrays through deepToString so
                        // nested arrays are expanded too.
                        if (valueClass.isArray()) {
                            if (valueClass.getComponentType().isPrimitive()) {
                                valueString = (String) ReflectionUtils.invokeStatic(Arrays.class, "toString", new Class[]{
                                        valueClass
                                }, new Object[]{
                                        value
                                });

                            } else {
                                valueString = (String) ReflectionUtils.invokeStatic(Arrays.class, "deepToString", new Class[]{
                                        Object[].class
                                }, new Object[]{
                                        value
                                });
                            }
                        } else {
                            valueString = value.toString();
                        }
                    }

                }
                // Each pair is wrapped in braces, and pairs after the first are preceded by a
                // comma.
                stringbuilder.append(String.format("{%s = %s}", new Object[]{
                        displayKey, valueString
                }));
            }

        return stringbuilder.toString();
    }

    /**
     * Downloads url and parses the whole body as one JSON object. It throws MainThreadException
     * when called on the main thread, and lets IOException and JSONException reach the caller for
     * its own status mapping.
     */
    private static JSONObject fetchJson(String url) throws IOException, JSONException {

        // Comparing loopers tells whether the caller runs on the main thread, where network access
        // is refused.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            BufferedReader bufferedreader = null;
            try {
                (new Object[1])[0] = url;
                StringBuilder stringbuilder = new StringBuilder();
                 // The response is read with the platform default charset.
                 bufferedreader = new BufferedReader(new InputStreamReader((new URL(url)).openConnection().getInputStream()));
                  String  line = null;
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing; JSON does not need them between tokens.
                    while ((line = bufferedreader.readLine()) != null) {
                      stringbuilder.append(line);
                    }
                    line = stringbuilder.toString();
                    (new Object[1])[0] = line;
                    JSONObject jsonObject = new JSONObject(line);
                    return jsonObject;
                } catch (MalformedURLException malformedurlexception) {
                    // MalformedURLException is an IOException, so wrapping it keeps a bad URL from
                    // being reported as NETWORK_ERROR by the callers.
                    throw new RuntimeException(malformedurlexception);
                } finally {
                // The reader is closed on every path; a failure while closing surfaces as
                // IOException.
                if (bufferedreader != null) {
                    bufferedreader.close();
                }
            }


        } else {
            throw new MainThreadException();
        }
    }

    /**
     * Whitelist used for long preferences: no keys for the main file, two for the installation
     * file, no check for other names.
     */
    private static void throwIfInvalidPreferenceKey(String s, String s1) {
        if ("com.soldevo.locale.preferences.main".equals(s)) {
            throw new IllegalArgumentException(String.format("unrecognized key %s for file %s", new Object[]{
                    s1, s
            }));
        }
        if ("com.soldevo.locale.preferences.installation".equals(s)) {
            // Only these two keys pass for the installation file; any other key throws with the
            // key and file name.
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

    /**
     * Maps the response status string to a PlaceStatus by its exact enum name. An unknown name,
     * including one in different case such as ok, gives UNKNOWN_STATUS, and a missing status field
     * gives FATAL_ERROR.
     */
    private static PlaceStatus parseStatus(JSONObject jsonobject) {
        Object status;
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for names outside the
            // enum, which the first catch handles.
            status = PlaceStatus.valueOf(jsonobject.getString("status"));
        } catch (IllegalArgumentException illegalargumentexception) {
            status = PlaceStatus.UNKNOWN_STATUS;
        } catch (JSONException jsonexception) {
            status = PlaceStatus.FATAL_ERROR;
        }
        return ((PlaceStatus) (status));
    }

    /**
     * Deletes the files in the temp directory whose names match PrefixFilenameFilter for prefix.
     * Files that cannot be deleted are skipped and the call still returns normally.
     */
    public static void deleteFilesWithPrefix(Context context, String prefix) {
        if (context != null) {
            if (prefix != null) {
                if (prefix.length() != 0) {

                // listFiles returns null when the directory cannot be read, in which case nothing
                // is deleted.
                File matchingFiles[] = getTempDirectory(context).listFiles(new PrefixFilenameFilter(prefix));
                if (matchingFiles != null) {
                    File files[] = matchingFiles;
                    int count = files.length;
                    for (int j = 0; j < count; j++) {
                        File file = files[j];
                        // File.delete fails on a non-empty directory, so matching directories with
                        // contents stay in place.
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
     * Opens one of the two known preference files through the application context. Any other file
     * name throws, so each preference helper accepts only these two files.
     */
    public static SharedPreferences getPreferences(Context context, String fileName) {
        int mode = 0;
        if (context != null) {

            // The application context is used so the returned preferences do not keep the caller's
            // context alive.
            Context appContext = getAppContext(context);
            if (fileName != null) {
                // Only the main and installation files are allowed.
                if(!"com.soldevo.locale.preferences.main".equals(fileName) && !"com.soldevo.locale.preferences.installation".equals(fileName) ){
                    throw new IllegalArgumentException(String.format("file %s is unrecognized", new Object[]{
                            fileName
                    }));
                } else {
                    PluginUtils.isEmulator();
                    // From Honeycomb on the installation file is opened with mode 4 instead of 0;
                    // the main file always uses 0.
                    if (PluginUtils.isHoneycombOrLater() && "com.soldevo.locale.preferences.installation".equals(fileName))
                        mode = 4;
                }
                    return appContext.getSharedPreferences(fileName, mode);
            } else {
                throw new IllegalArgumentException("file cannot be null");
            }
        } else {
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Marks the installation for backup after a write to the main preference file; other files are
     * ignored.
     */
    public static void requestBackup(Context context, String fileName) {
        if ("com.soldevo.locale.preferences.main".equals(fileName)) {
            try {
                // getPackageName is used as a probe; a context that throws
                // UnsupportedOperationException for it skips the backup request.
                context.getPackageName();
            } catch (UnsupportedOperationException e) {
                return;
            }
            // Only reached for the main file with a context that answered the probe.
            LocaleBackupAgent.markInstallationForBackup(context);
        }
    }
    /**
     * Reads the installLocation attribute from another installed package's compiled manifest and
     * maps it through InstallLocation.fromValue. A manifest without the attribute gives MISSING;
     * an unknown package throws NameNotFoundException.
     */
    public static InstallLocation getInstallLocation(Context context, String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        int installationLocation;
        // An empty or null package name is rejected here, before createPackageContext.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        // The other package's assets are opened through a package context created with flag 4, and
        // its AndroidManifest.xml is read as a binary XML resource.
        XmlResourceParser xmlresourceparser = context.createPackageContext(packageName, 4).getAssets().openXmlResourceParser(
                "AndroidManifest.xml");
        int eventType;
        try {
            eventType = xmlresourceparser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    default:
                        break;

                    case XmlPullParser.START_TAG:
                        // Only the manifest start tag is examined; matches with a plain word
                        // behaves like equals. If that tag has no installLocation, scanning goes
                        // on to the end of the document.
                        if (xmlresourceparser.getName().matches("manifest")) {
                            int j = 0;
                            while (j < xmlresourceparser.getAttributeCount()) {
                                if (xmlresourceparser.getAttributeName(j).matches("installLocation")) {
                                    // The attribute value must be decimal text; parseInt throws
                                    // NumberFormatException for anything else.
                                    installationLocation = Integer.parseInt(xmlresourceparser.getAttributeValue(j));
                                    return InstallLocation.fromValue(installationLocation);
                                }
                                j++;
                            }
                        }
                        break;

                }
                eventType = xmlresourceparser.nextToken();
            }
            // Reached when the whole document was scanned without finding the attribute.
            return InstallLocation.MISSING;
        } finally {
            // The parser is closed on every path, including the early return inside the loop.
            xmlresourceparser.close();
        }
    }
}
