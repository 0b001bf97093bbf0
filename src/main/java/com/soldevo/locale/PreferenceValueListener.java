package com.soldevo.locale;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Listener for shared preferences which notifies its {@link PreferenceValueLoader} when the loaded key changes.
 */
final class PreferenceValueListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Handler used to dispatch the on change event onto the UI thread if it isn't
     * already executing there. This will actually send a {@link MainThreadNotifier}
     * as a {@link Runnable} to this Handler.
     */
    private final Handler handler;

    /**
     * Reference to the loader which created this listener.
     */
    private PreferenceValueLoader owner;

    /**
     * @param owner Owner of this listener.
     */
    PreferenceValueListener(final PreferenceValueLoader owner)
    {
        super();

        this.owner = owner;
        // Bound to the main looper whatever thread builds it; the listener is created in
        // loadInBackground on a worker thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Helper method to call {@link PreferenceValueLoader#onContentChanged()}.
     */
    final void dispatchChange()
    {
        /*
         * This prevents the case where this was executed on the main thread
         * within the handler, but the listener was replaced or unregistered in the meantime.
         */
        synchronized (owner.lock)
        {
            // Only the identity check is locked; onContentChanged runs outside the lock.
            if (this != owner.listener) return;
        }
        owner.onContentChanged();
    }//End dispatchChange

    /**
     * Handles a shared preference change.  If the changed key is the loader's key, the change is dispatched
     * on the main thread, posting a {@link MainThreadNotifier} to the {@link Handler} when called from another thread.
     *
     * @param prefs The shared preferences in which the change occurred.
     * @param key   The key which changed.
     */
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
    {
        // Changes to other keys in the same file are ignored, and a null key never matches.
        if (owner.key.equals(key))
        {
            // onContentChanged must run on the main thread, so calls from any other thread are
            // posted there.
            if (Looper.getMainLooper() != Looper.myLooper())
            {
                handler.post(new MainThreadNotifier(this));
            }
            else
            {
                dispatchChange();
            }
        }
    }//End onSharedPreferenceChanged()
}//End PreferenceValueListener
