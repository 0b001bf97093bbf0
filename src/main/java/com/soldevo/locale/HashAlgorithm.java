package com.soldevo.locale;

/**
 * Digest algorithms for {@link HashUtils#hash(String, HashAlgorithm)}.
 */
public enum HashAlgorithm
{
    MD5("MD5"), SHA256("SHA-256"); //$NON-NLS-1$ //$NON-NLS-2$

    final String digestName;

    HashAlgorithm(final String digestName)
    {
        this.digestName = digestName;
    }
}
