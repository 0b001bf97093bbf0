package com.soldevo.locale;

/**
 * Registration state of this process, as reported in the support message's status line. Nothing in
 * this process records a registration, so it reports none.
 */
public final class RegistrationState
{
    private RegistrationState()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }

    /**
     * @return {@code true} if this process has recorded a registration.
     */
    public static boolean isRegistered()
    {
        return false;
    }
}
