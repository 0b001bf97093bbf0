package com.soldevo.locale;

/**
 * Thrown by {@link StringCrypter#b(String)} when a stored value cannot be decoded (changed, or
 * written on another device or by another app).
 */
public final class DecryptionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DecryptionException(final String message)
    {
        super(message);
    }
}
