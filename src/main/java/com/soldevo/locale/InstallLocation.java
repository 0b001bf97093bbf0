package com.soldevo.locale;

/**
 * Values of the manifest attribute android:installLocation; MISSING when the attribute is absent.
 */
public enum InstallLocation
{
    MISSING, auto, internalOnly, preferExternal;

    /**
     * @param value the attribute's integer value: 0 auto, 1 internalOnly, 2 preferExternal.
     */
    public static InstallLocation fromValue(final int value)
    {
        switch (value)
        {
            case 0:
                return auto;
            case 1:
                return internalOnly;
            case 2:
                return preferExternal;
            default:
                throw new IllegalArgumentException(String.format("installLocation %d is not recognized", Integer.valueOf(value))); //$NON-NLS-1$
        }
    }
}
