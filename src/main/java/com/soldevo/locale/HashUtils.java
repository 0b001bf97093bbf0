package com.soldevo.locale;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes strings, e.g. device identifiers that are only ever written as hashes.
 */
public final class HashUtils
{
    /**
     * @return the lower-case hex digest of the UTF-8 bytes of {@code input}.
     */
    public static String hash(final String input, final HashAlgorithm algorithm)
    {
        try
        {
            final StringBuilder result = new StringBuilder();
            for (final byte b : MessageDigest.getInstance(algorithm.digestName).digest(input.getBytes("UTF-8"))) //$NON-NLS-1$
            {
                result.append(String.format("%02x", Integer.valueOf(b & 0xff))); //$NON-NLS-1$
            }
            return result.toString();
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return {@code input} as it is: the integrity and hook checks keep their names in a hidden
     *         form, and this build does not decode them.
     */
    public static String decode(final String input)
    {
        return input;
    }

    private HashUtils()
    {
        throw new UnsupportedOperationException();
    }
}
