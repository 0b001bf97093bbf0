/*
 * Turns a change of one watched preference key into onContentChanged on its
 * InstallationFlagLoader; on the main thread it calls directly, and from any other thread it posts
 * there.
 */
package com.soldevo.locale;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

final class PreferenceChangeListener2 implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Posts the notification to the main thread
     */
    private final Handler handler;

    final InstallationFlagLoader owner;

    PreferenceChangeListener2(final InstallationFlagLoader owner)
    {
        this.owner = owner;

        // Bound to the main looper, so posted runnables run on the main thread whichever thread
        // built this listener.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key)
    {
        if ("RSRGhtS1RtZ2Hk1RgBLcTlqYv7X4K7".equals(key)) //$NON-NLS-1$
        {
            if (Looper.getMainLooper() != Looper.myLooper())
            {
                handler .post(new PreferenceChangeRunnable(this));
            }
            else
            {
                owner.onContentChanged();
            }
        }
    }
}
