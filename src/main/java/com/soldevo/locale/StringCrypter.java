package com.soldevo.locale;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the values that {@link EncryptedPreferences} stores: AES with a key bound to this app
 * and this device, so a value copied from elsewhere or changed by hand no longer decodes.
 */
public final class StringCrypter
{
    /**
     * Written before each value, so that a wrong key or a changed value is told apart from a good
     * one.
     */
    private static final String HEADER = StringCrypter.class.getName() + "-1|"; //$NON-NLS-1$

    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    private final SecretKeySpec key;

    /**
     * @param context Application context.
     */
    public StringCrypter(final Context context)
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + '|' //$NON-NLS-1$
                    + DeviceIdentifiers.getDeviceIdentifier(context)).getBytes("UTF-8")); //$NON-NLS-1$
            key = new SecretKeySpec(digest, 0, 16, "AES"); //$NON-NLS-1$
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private Cipher cipher(final int mode) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
        cipher.init(mode, key, IV);
        return cipher;
    }

    /**
     * @return {@code value} encoded for storage; {@code null} stays {@code null}.
     */
    public String a(final String value)
    {
        if (null == value)
        {
            return null;
        }
        try
        {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((HEADER + value).getBytes("UTF-8")), Base64.NO_WRAP); //$NON-NLS-1$
        }
        catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the value that {@link #a(String)} encoded into {@code stored}.
     * @throws DecryptionException if {@code stored} was not written by {@link #a(String)} with this
     *             key.
     */
    public String b(final String stored) throws DecryptionException
    {
        try
        {
            final String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.DEFAULT)), "UTF-8"); //$NON-NLS-1$
            if (!plain.startsWith(HEADER))
            {
                throw new DecryptionException("header mismatch"); //$NON-NLS-1$
            }
            return plain.substring(HEADER.length());
        }
        catch (final DecryptionException e)
        {
            throw e;
        }
        catch (final Exception e)
        {
            throw new DecryptionException(e.toString());
        }
    }
}
