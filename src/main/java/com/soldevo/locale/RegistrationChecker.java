package com.soldevo.locale;

import android.content.Context;

/**
 * Stored registration of the installation, as reported in the support message's status line. No
 * registration is stored anywhere, so it reports none.
 */
public final class RegistrationChecker
{
    private RegistrationChecker()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }

    /**
     * @param context Application context.
     * @return {@code true} if a registration is stored for this installation.
     */
    public static boolean isRegistered(final Context context)
    {
        return false;
    }
}
