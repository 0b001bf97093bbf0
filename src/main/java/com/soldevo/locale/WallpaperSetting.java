package com.soldevo.locale;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.WallpaperSettingActivity;

import java.io.ByteArrayOutputStream;

/**
 * A setting to change the wallpaper.
 */
public final class WallpaperSetting extends AbstractSetting
{
    /**
     * Bundle extra holding the compressed wallpaper as a byte[].
     */
    private static final String EXTRA_BYTE_ARRAY_WALLPAPER = "com.soldevo.locale.setting.wallpaper.extra.BYTE_ARRAY_WALLPAPER"; //$NON-NLS-1$

    /**
     * The singleton instance
     */
    private static WallpaperSetting instance = null;

    /**
     * Private constructor; use {@link #getInstance(String)}.
     */
    private WallpaperSetting(final String name)
    {
        // The activity class name passed here identifies the screen that edits this setting.
        super(name, WallpaperSettingActivity.class.getName());
    }

    /**
     * Singleton. This will always return the same object.
     * <p>
     * {@code name} is only used when the instance is first created.
     * 
     * @return A singleton instance.
     */
    public static synchronized WallpaperSetting getInstance(final String name)
    {
        // Synchronized on the class, so two threads racing on the first call still create only one
        // instance.
        if (null == instance)
        {
            instance = new WallpaperSetting(name);
        }

        return instance;
    }

    /**
     * Sets the wallpaper contained in the bitmap bytes.
     * <p>
     * In order to set the wallpaper:
     * <ol>
     * <li><code>context</code> must be non-null.</li>
     * <li><code>bitmapBytes</code> must be decodable by {@link BitmapFactory#decodeByteArray(byte[], int, int)}</li>
     * <li>The calling package must have the {@link android.Manifest.permission#SET_WALLPAPER} permission</li>
     * </ol>
     * Errors while setting the wallpaper are ignored.
     * 
     * @param context Application context.
     * @param bitmapBytes A byte[] that contains a compressed wallpaper.
     */
    public static synchronized void setWallpaper(final Context context, final byte[] bitmapBytes)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        if (null == bitmapBytes)
        {
            throw new IllegalArgumentException("bitmapBytes cannot be null"); //$NON-NLS-1$
        }

        try
        {
            // Decoding comes first, so any Exception thrown while decoding also skips the
            // broadcast and the wallpaper change.
            final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

            // Receivers are told before the wallpaper is replaced, and only those holding the
            // internal permission receive it.
            final Intent intent = new Intent("com.soldevo.locale.intent.action.CHANGING_WALLPAPER"); //$NON-NLS-1$
            context.sendBroadcast(intent, "com.soldevo.locale.permission.INTERNAL"); //$NON-NLS-1$

            // Any Exception thrown here, including from a missing SET_WALLPAPER permission, is
            // swallowed below, so callers cannot detect failure.
            WallpaperManager.getInstance(context).setBitmap(decodedBitmap);
        }
        catch (final Exception e)
        {
            // ignored
        }
    }

    /**
     * Converts the device wallpaper into a byte[] using the specified compression type.
     * <p>
     * <b>Warning:</b> this is an expensive operation.
     * 
     * @param context Application context.
     * @param compressionType An enum that specifies the compression type to use
     * @return A byte[] encoding of the bitmap image, or null if the wallpaper could not be read or compressed.
     */
    public static synchronized byte[] compressWallpaper(final Context context, final CompressFormat compressionType)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        if (null == compressionType)
        {
            throw new IllegalArgumentException("compressionType cannot be null"); //$NON-NLS-1$
        }

        BitmapDrawable bitmapDrawable = null;
        try
        {
            // A drawable that is not a BitmapDrawable throws ClassCastException here; it is
            // caught, and the method then returns null.
            bitmapDrawable = (BitmapDrawable) WallpaperManager.getInstance(context).getDrawable();
        }
        catch (final Exception e)
        {
            // An unreadable wallpaper is handled like a missing one
        }

        byte[] compressedBitmap;
        if (null != bitmapDrawable)
        {
            final Bitmap bitmap = bitmapDrawable.getBitmap();

            switch (compressionType)
            {
                case JPEG:
                {
                    // Tries qualities 85, 80, ... 5 (17 passes) until the output is under 300,000
                    // bytes; if none is, the quality 5 result is returned anyway.
                    int quality = 85;
                    do
                    {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        try
                        {
                            bitmap.compress(CompressFormat.JPEG, quality, baos);
                        }
                        catch (final Exception e2)
                        {
                            compressedBitmap = null;

                            // This break leaves only the do-while loop; the switch is left by the
                            // break after the loop.
                            break;
                        }

                        compressedBitmap = baos.toByteArray();

                        /*
                         * Lower the quality until the result is smaller than 300,000 bytes
                         */
                        if (compressedBitmap.length < 300000)
                        {
                            break;
                        }

                        quality -= 5;
                    } while (quality > 0);

                    break;
                }

                case PNG:
                {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    try
                    {
                        // PNG is lossless, and Bitmap.compress ignores the quality value for it;
                        // PNG and WEBP output has no size cap.
                        bitmap.compress(CompressFormat.PNG, 85, baos);
                    }
                    catch (final Exception e)
                    {
                        compressedBitmap = null;

                        // Here break leaves the switch, with compressedBitmap null.
                        break;
                    }

                    compressedBitmap = baos.toByteArray();

                    break;
                }

                case WEBP:
                {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    try
                    {
                        bitmap.compress(CompressFormat.WEBP, 85, baos);
                    }
                    catch (final Exception e)
                    {
                        compressedBitmap = null;

                        break;
                    }

                    compressedBitmap = baos.toByteArray();

                    break;
                }

                default:
                {
                    // Reached only if CompressFormat gains a constant not handled above; this
                    // AssertionError is not caught by this method.
                    throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
                }
            }
        }
        else
        {
            compressedBitmap = null;
        }

        /*
         * Forget the loaded wallpaper to free up that memory
         */
        if (PluginUtils.isIceCreamSandwichOrLater())
        {
            // Runs after compressing, because the bitmap's pixels are needed until then. It also
            // runs when no wallpaper was read. The API exists only from Ice Cream Sandwich on.
            WallpaperManager.getInstance(context).forgetLoadedWallpaper();
        }

        return compressedBitmap;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle)
    {
        try
        {
            checkBundle(bundle);
        }
        catch (final BundleException e)
        {
            // The checked BundleException is rethrown unchecked, so an invalid bundle fails before
            // anything is set.
            throw new IllegalArgumentException(e);
        }

        // checkBundle has already guaranteed this extra is a non-null byte[].
        setWallpaper(context, bundle.getByteArray(EXTRA_BYTE_ARRAY_WALLPAPER));
    }

    /**
     * Checks that a bundle meets the additional constraints of this subclass.
     * 
     * @throws BundleException if <code>bundle</code> does not meet the additional constraints of this subclass.
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException
    {
        // Base constraints are checked before this subclass reads any extra.
        super.checkBundle(bundle);

        /*
         * Perform additional checks for this Setting type
         */
        if (!bundle.containsKey(EXTRA_BYTE_ARRAY_WALLPAPER))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
                                                    EXTRA_BYTE_ARRAY_WALLPAPER));
        }

        // The wallpaper extra must be the only key; any additional key is rejected.
        if (1 != bundle.keySet().size())
        {
            throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", //$NON-NLS-1$
                                                                bundle.keySet().size(),
                                                                bundle.keySet().toString()));
        }

        // getByteArray returns null both for an explicit null and for a value of another type.
        if (null == bundle.getByteArray(EXTRA_BYTE_ARRAY_WALLPAPER))
        {
            throw new BundleException(String.format("Extra %s appears to be either null or the wrong type.  It must be a byte[]", //$NON-NLS-1$
                                                    EXTRA_BYTE_ARRAY_WALLPAPER));
        }
    }

    /**
     * @return true if this device supports changing the wallpaper.
     */
    @Override
    public final boolean isSupported(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // When the default config defines this boolean, its value alone decides, and the
        // permission and feature checks are skipped.
        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

        if (config.hasBoolean("kw1L60oy50feRw816QTuDbogA")) //$NON-NLS-1$
        {
            final boolean isSupported = config.getBoolean("kw1L60oy50feRw816QTuDbogA", true); //$NON-NLS-1$

            return isSupported;
        }

        // Without SET_WALLPAPER the wallpaper could not be set, so the setting is not offered.
        if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.SET_WALLPAPER,
                                                                                            context.getPackageName()))
        {
            return false;
        }

        // Devices reporting the TV feature are excluded.
        if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) //$NON-NLS-1$
        {
            return false;
        }

        // Returns true without consulting the superclass check.
        return true;
    }
}
