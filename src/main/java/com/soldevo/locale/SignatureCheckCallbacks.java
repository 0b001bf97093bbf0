package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Callbacks of {@link SignatureCheckFragment}. If the signature is untrusted,
 * the unlicensed dialog is shown in place of the current activity.
 */
final class SignatureCheckCallbacks implements ResultCallback
{
    /**
     * Fragment that owns these callbacks. Cannot be {@code null}.
     */
    private SignatureCheckFragment activity;

    SignatureCheckCallbacks(final SignatureCheckFragment fragment)
    {
        activity = fragment;
    }

    @Override
    public Loader createResult(final int id, final Bundle args)
    {
        switch (id)
        {
            case 0:
                // The application context is passed rather than the hosting activity.
                return new CachedValueLoader(activity.getActivity().getApplicationContext(), "cAehljmQfSXZIXnVvBUuegAfl");

            default:
                // Only id 0 is registered by SignatureCheckFragment, so any other id is a
                // programming error.
                throw new AssertionError();
        }
    }

    @Override
    public void reportResult(final Loader loader)
    {
        switch (loader.getId())
        {
            case 0:
                // Id 0 holds nothing that needs releasing here.
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResultWithData(final Loader loader, final Object result)
    {
        // A null result is allowed and skips the check; any non-Boolean result fails this cast.
        final Boolean isSignatureUntrusted = (Boolean) result;

        switch (loader.getId())
        {
            case 0:
            {
                /*
                 * Loads the UnlicensedDialogFragment if the local APK has an
                 * untrusted signature
                 */
                if (null != isSignatureUntrusted && isSignatureUntrusted && SignatureCheckFragment.hasUntrustedSignature(activity.getActivity().getApplicationContext()))
                {
                    // The cached flag and a fresh signature check must both report untrusted. A
                    // null or false cached value skips the live check entirely.
                    activity.getActivity().startActivity(new Intent(activity.getActivity(), DialogActivity.class).putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName()));
                    // Finishing the current activity leaves only the unlicensed dialog in its
                    // place.
                    activity.getActivity().finish();
                }
            }
            break;
            default:
                throw new AssertionError();
        }
    }
}
