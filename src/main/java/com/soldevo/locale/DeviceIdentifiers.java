package com.soldevo.locale;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Identifiers of this device and of this installation of the app.
 */
public final class DeviceIdentifiers
{
    /**
     * @return a random id made on first use and kept in the app's files, so it names this installation.
     */
    public static synchronized String getInstallationId(final Context context)
    {
        final File file = new File(context.getFilesDir(), "INSTALLATION"); //$NON-NLS-1$
        try
        {
            if (!file.exists())
            {
                final FileOutputStream out = new FileOutputStream(file);
                try
                {
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8")); //$NON-NLS-1$
                }
                finally
                {
                    out.close();
                }
            }
            final byte[] bytes = new byte[(int) file.length()];
            final FileInputStream in = new FileInputStream(file);
            try
            {
                in.read(bytes);
            }
            finally
            {
                in.close();
            }
            return new String(bytes, "UTF-8"); //$NON-NLS-1$
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the device's Android ID, or null if there is none.
     */
    public static String getDeviceIdentifier(final Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the hardware serial number, or null if it is unknown.
     */
    public static String getSerialNumber()
    {
        return Build.UNKNOWN.equals(Build.SERIAL) ? null : Build.SERIAL;
    }

    private DeviceIdentifiers()
    {
        throw new UnsupportedOperationException();
    }
}
