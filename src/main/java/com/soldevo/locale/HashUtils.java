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
     * @return {@code input} with each ASCII letter rotated by 13 places, the form the integrity
     *         and hook checks keep their names in.
     */
    public static String decode(final String input)
    {
        final StringBuilder result = new StringBuilder(input.length());
        for (final char c : input.toCharArray())
        {
            final char base = Character.isUpperCase(c) ? 'A' : 'a';
            result.append(c < 128 && Character.isLetter(c) ? (char) (base + (c - base + 13) % 26) : c);
        }
        return result.toString();
    }

    private HashUtils()
    {
        throw new UnsupportedOperationException();
    }
}
