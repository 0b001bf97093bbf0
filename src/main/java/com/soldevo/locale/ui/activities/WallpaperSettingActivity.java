package com.soldevo.locale.ui.activities;

import android.os.Bundle;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.R;
import com.soldevo.locale.RestoreWallpaperRunnable;
import com.soldevo.locale.WallpaperFragment;
import com.soldevo.locale.WallpaperRetainFragment;

public final class WallpaperSettingActivity extends AbstractPluginActivity
{

    @Override
    public final void finish()
    {
        // super.finish() runs first. The old wallpaper is then restored only if a preview was
        // shown and the retain fragment still exists.
        super.finish();

        if (null != getSupportFragmentManager().findFragmentByTag(WallpaperFragment.getPreviewTag()))
        {
            final WallpaperRetainFragment retainFragment = (WallpaperRetainFragment) getSupportFragmentManager()
                    .findFragmentByTag(WallpaperFragment.getRetainFragmentTag());

            if (null != retainFragment)
            {
                // Restoring the wallpaper runs on its own thread, so finish() does not block the
                // main thread.
                final Thread thread = new Thread(new RestoreWallpaperRunnable(
                        getApplicationContext(),
                        WallpaperRetainFragment.getOldWallpaper(retainFragment)),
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

        if (null == savedInstanceState)
        {
            // The fragment is added only on first creation. After recreation, the FragmentManager
            // restores it.
            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragment_frame,
                    new WallpaperFragment(),
                    WallpaperFragment.class.getName()).commit();
        }
    }
}
