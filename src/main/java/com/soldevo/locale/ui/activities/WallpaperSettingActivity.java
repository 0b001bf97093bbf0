/*
 * Shows the wallpaper list fragment for choosing a wallpaper setting. When the screen closes and a
 * fragment tagged with the new-wallpaper tag exists, the old wallpaper bytes kept in a retained
 * fragment are written back on a background thread.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.R;
import com.soldevo.locale.WallpaperListFragment;
import com.soldevo.locale.WallpaperRetainFragment;
import com.soldevo.locale.WallpaperSaveRunnable;

public final class WallpaperSettingActivity extends AbstractPluginActivity
{

    @Override
    public final void finish()
    {
        super.finish();

        // The restore runs only when a fragment with the new-wallpaper tag is present and the
        // retained fragment holding the old bytes is found.
        if (null != getSupportFragmentManager().findFragmentByTag(WallpaperListFragment.getNewWallpaperTag()))
        {
            final WallpaperRetainFragment retainFragment = (WallpaperRetainFragment) getSupportFragmentManager()
                    .findFragmentByTag(WallpaperListFragment.getOldWallpaperTag());

            if (null != retainFragment)
            {
                // The save runs on its own thread, away from the UI thread, using the application
                // context, which outlives this activity.
                final Thread thread = new Thread(new WallpaperSaveRunnable(
                        getApplicationContext(),
                        WallpaperRetainFragment.getWallpaperBytes(retainFragment)),
                        "RestoreOldWallpaper");

                thread.start();
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_wallpaper);

        setTitle(PluginUtils.isHoneycombOrLater()
                ? getString(R.string.app_name)
                : LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
                        getString(R.string.wallpaper_name)));

        // Added only on first creation; on recreation the fragment manager restores the list
        // fragment.
        if (null == savedInstanceState)
        {
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_frame,
                    new WallpaperListFragment(),
                    WallpaperListFragment.class.getName()).commit();
        }
    }
}
