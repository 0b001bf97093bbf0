package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

/**
 * <p>
 * This loader returns the {@code value} of a shared preference, and automatically reloads when the preference changes. The specific preference it uses is determined by
 * the {@code filename}, {@code key}, and {@code defaultValue}.
 */
public final class PreferenceValueLoader extends AsyncTaskLoader<Object>
{
    /**
     * Local reference to the listener on the shared preferences.  It is registered during loading and is used to
     * unregister the listener when the loader is reset.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = null;

    /**
     * The name of the file containing the preferences.
     */
    private final String file;

    /**
     * The key name for the value being loaded.
     */
    final String key;

    /**
     * The default value which will be returned if the preference does not
     * have a known value.
     * <p/>
     * The type of {@code defaultValue} must be one of {@link Boolean}, {@link Float}, {@link Integer}, {@link Long}, or {@link String}.
     */
    private final Object defaultValue;

    /**
     * Local reference to the shared preferences file on which the listener is registered.
     */
    private SharedPreferences preferences;

    /**
     * The most recently delivered value, which is delivered again when loading restarts.
     * <p/>
     * The cached object has the type of {@link #defaultValue}, so it must be stored as an {@link Object}.
     */
    private Object cachedValue = null;

    /**
     * Synchronization lock.  A lock should be acquired whenever preferences, listener or cachedValue change
     * value.  This is used in deliverResult(), loadInBackground(), and onReset().
     */
    final Object[] lock = {};

    /**
     * Constructs the loader given the name of the preference and the default value to use.
     * <p>
     * {@code filename}, {@code key} and {@code defaultValue} cannot be null.
     * <p>
     * The type of {@code defaultValue} must be one of {@link Boolean}, {@link Float}, {@link Integer},{@link Long}, or {@link String}.
     *
     * @param context       The context.
     * @param filename     The file name to get a handle to.
     * @param key      The key name for the preference value to read.
     * @param defaultValue The default value which will be returned if the key is not found in the preferences.
     *                     The type of {@code defaultValue} must be one {@link Boolean},{@link Float}, {@link Integer}, {@link Long}, or {@link String}.
     * @throws IllegalArgumentException if a parameter is null or empty, or if {@code defaultValue} has an unrecognized type.
     */
    public PreferenceValueLoader(final Context context, final String filename, final String key, final Object defaultValue)
    {
        super(context);
        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(key)) throw new IllegalArgumentException("key cannot be null or empty");
        if (TextUtils.isEmpty(filename)) throw new IllegalArgumentException("file cannot be null or empty");

        if (defaultValue == null)
            throw new IllegalArgumentException("defaultValue cannot be null");

        // Only these five types have typed getters in SharedPreferences, so any other type is
        // rejected here rather than failing during a load.
        if (!(defaultValue instanceof Boolean) && !(defaultValue instanceof Integer) && !(defaultValue instanceof Float) && !(defaultValue instanceof Long) && !(defaultValue instanceof String)) {
            throw new IllegalArgumentException("defaultValue is an unrecognized type.  It must be one of {Boolean, Integer, Float, Long, String}.");
        }

        this.key = key;
        this.file = filename;
        this.defaultValue = defaultValue;
    }

    /**
     * Delivers the result to the superclass.
     * <p>
     * If the loader has been reset, the preference change listener is unregistered instead.
     *
     * @param data the value retrieved.  The type must be one of {@link Boolean}, {@link Integer}, {@link Float}, {@link Long}, or {@link String}.
     */
    @Override
    public final void deliverResult(final Object data) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new MainThreadException();
        }

        // Cached unless reset, so a value produced while stopped is still redelivered
        // by the next start.
        if (!isReset()) {
            this.cachedValue = data;
        }

        // onReset may null the listener while a load is still running, and that load then
        // registers a new one; a result arriving after reset unregisters it here instead of being
        // delivered.
        if (isReset()) {
            /*
             * The loader has been reset. Unregister the listener.
             */
            synchronized (lock) {
                if (null != listener) {
                    preferences.unregisterOnSharedPreferenceChangeListener(listener);
                    listener = null;
                }
            }

            return;
        } else if (isStarted()) {
            // Only delivered while started; otherwise the cached value waits for onStartLoading.
            super.deliverResult(this.cachedValue);
        }
    }

    @Override
    public final void onCanceled(final Object data) {
        // A cancelled load after reset unregisters the listener that it registered.
        if (isReset()) {
            synchronized (lock) {
                if (null != listener) {
                    preferences.unregisterOnSharedPreferenceChangeListener(listener);
                    listener = null;
                }
            }
        }
    }

    @Override
    public final Object loadInBackground() {
        /*
         * Loading must not run on the main thread.
         */
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new MainThreadException();
        }

        final SharedPreferences preferences = LocaleHelper.getPreferences(getContext(), file);

        synchronized (lock) {
            // Only the first instance is kept; it is the one later unregister calls use.
            if (null == this.preferences) {
                this.preferences = preferences;
            }

            // Registers once per listener lifetime; onReset and a post-reset delivery clear the
            // field, so the next load registers again.
            if (null == listener) {
                listener = new PreferenceValueListener(this);
                preferences.registerOnSharedPreferenceChangeListener(listener);
            }
        }

        final Object loadValue;

        // The getter follows the type of defaultValue; a stored value of another type under the
        // same key makes SharedPreferences throw ClassCastException.
        if (defaultValue instanceof Boolean) {
            loadValue = preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            loadValue = preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Integer) {
            loadValue = preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            loadValue = preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof String) {
            loadValue = preferences.getString(key, (String) defaultValue);
        } else {
            throw new RuntimeException("Unrecognized type");
        }

        return loadValue;
    }

    @Override
    protected final void onStartLoading() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new MainThreadException();
        }

        if (null != cachedValue) {
            deliverResult(cachedValue);
        }

        // A null cache means nothing has loaded yet, so it forces a query just as a content change
        // does.
        boolean startWork = (takeContentChanged() || (null == cachedValue));

        if (startWork) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new MainThreadException();
        }

        cancelLoad();
    }

    @Override
    protected final void onReset() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new MainThreadException();
        }

        onStopLoading();

        // Locked because loadInBackground may be registering a listener on a worker thread at the
        // same moment.
        synchronized (lock) {
            if (null != listener) {
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
                listener = null;
            }
            cachedValue = null;
        }
        super.onReset();
    }//End onReset()
}//End PreferenceValueLoader
