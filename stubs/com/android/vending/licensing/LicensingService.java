// Stand-in for Google Play's licensing service (ILicensingService of com.android.vending), the maker's licence server, which cannot be had here: it refuses every app.
package com.android.vending.licensing;

public final class LicensingService
{
    /** Server answer codes of the licensing service. */
    public static final int LICENSED = 0, NOT_LICENSED = 1, LICENSED_OLD_KEY = 2, ERROR_NOT_MARKET_MANAGED = 3,
            ERROR_SERVER_FAILURE = 4, ERROR_OVER_QUOTA = 5, ERROR_CONTACTING_SERVER = 0x101;

    /** Receives the answer (ILicenseResultListener). */
    public interface Listener
    {
        void verifyLicense(int responseCode, String signedData, String signature);
    }

    /** Answers {@link #NOT_LICENSED}, unsigned, whatever is asked. */
    public static void checkLicense(final long nonce, final String packageName, final Listener listener)
    {
        listener.verifyLicense(NOT_LICENSED, null, null);
    }

    private LicensingService()
    {
    }
}
