/*
 * Sends a licence check with a fresh random nonce and maps the response code to an answer. A
 * positive code counts only if the signed data verifies against the RSA key given at construction
 * and repeats the code, nonce and package. A refusal or an install not managed by the store counts
 * as not licensed, and server trouble counts as retry. The answer goes to the LicenseKeyStore
 * first, and the callback follows what the store then reports.
 */
package com.soldevo.locale;

import android.content.Context;
import android.util.Base64;

import com.android.vending.licensing.LicensingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks Google Play's licensing service about this app, verifies a positive answer against the
 * app's RSA public key, records the outcome in the {@link LicenseKeyStore} and reports it.
 */
public final class LicenseVerifier
{
    /** Receives the outcome of {@link LicenseVerifier#checkLicense(Callback)}. */
    public interface Callback
    {
        void allow(int reason);

        void dontAllow(int reason);

        void applicationError(int errorCode);
    }

    private final Context context;

    private final LicenseKeyStore store;

    private final PublicKey publicKey;

    public LicenseVerifier(final Context context, final LicenseKeyStore store, final String encodedPublicKey)
    {
        this.context = context;
        this.store = store;
        try
        {
            // The key arrives as Base64 of an X.509 public key encoding; any decoding or key error
            // becomes an IllegalArgumentException, so no verifier exists without a usable key.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT))); //$NON-NLS-1$
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public void checkLicense(final Callback callback)
    {
        // Each request draws its own nonce, and isGenuine rejects signed data that does not repeat
        // it, so an earlier response replayed here fails.
        final int nonce = new SecureRandom().nextInt();
        LicensingService.checkLicense(nonce, context.getPackageName(), new LicensingService.Listener()
        {
            @Override
            public void verifyLicense(final int responseCode, final String signedData, final String signature)
            {
                final int result;
                switch (responseCode)
                {
                    case LicensingService.LICENSED:
                    case LicensingService.LICENSED_OLD_KEY:
                        result = isGenuine(nonce, responseCode, signedData, signature) ? LicenseKeyStore.LICENSED : LicenseKeyStore.NOT_LICENSED;
                        break;
                    case LicensingService.NOT_LICENSED:
                    case LicensingService.ERROR_NOT_MARKET_MANAGED:
                        result = LicenseKeyStore.NOT_LICENSED;
                        break;
                    case LicensingService.ERROR_SERVER_FAILURE:
                    case LicensingService.ERROR_OVER_QUOTA:
                    case LicensingService.ERROR_CONTACTING_SERVER:
                        result = LicenseKeyStore.RETRY;
                        break;
                    default:
                        // Unknown codes go straight to applicationError: nothing is stored, and
                        // neither allow nor dontAllow is called.
                        callback.applicationError(responseCode);
                        return;
                }
                store.processResponse(result);
                // The choice follows the stored verdict, not result: after RETRY with an earlier
                // LICENSED answer kept, allow is called with RETRY as its reason.
                if (store.isInstalled())
                {
                    callback.allow(result);
                }
                else
                {
                    callback.dontAllow(result);
                }
            }
        });
    }

    /**
     * @return true if {@code signedData} (responseCode|nonce|packageName|...) carries this request's
     *         nonce and package and is signed with the app's key.
     */
    /* package */boolean isGenuine(final int nonce, final int responseCode, final String signedData, final String signature)
    {
        if (null == signedData || null == signature)
        {
            return false;
        }
        try
        {
            final Signature verifier = Signature.getInstance("SHA1withRSA"); //$NON-NLS-1$
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8")); //$NON-NLS-1$
            // Fields are split on '|', so for "0|12345|pkg|..." fields[0] is the code, fields[1]
            // the nonce and fields[2] the package.
            final String[] fields = signedData.split("\\|"); //$NON-NLS-1$
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) && fields.length >= 3 && Integer.toString(responseCode).equals(fields[0])
                    && Integer.toString(nonce).equals(fields[1]) && context.getPackageName().equals(fields[2]);
        }
        catch (final Exception e)
        {
            // Any exception, such as a malformed Base64 signature, counts as not genuine instead
            // of propagating.
            return false;
        }
    }
}
