package com.soldevo.locale;

import com.soldevo.locale.service.EtService;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the outcome of the {@link EtService}'s licence check and releases the service's latch.
 * The outcome is already in the {@link LicenseKeyStore}, whose change the home screen's licence gate
 * watches.
 */
public final class LicenseCheckListener implements LicenseVerifier.Callback
{
    private final EtService service;

    private final LicenseVerifier verifier;

    private final CountDownLatch latch;

    private final LicenseKeyStore store;

    public LicenseCheckListener(final EtService service, final LicenseVerifier verifier, final CountDownLatch latch, final LicenseKeyStore store)
    {
        this.service = service;
        this.verifier = verifier;
        this.latch = latch;
        this.store = store;
    }

    @Override
    public void allow(final int reason)
    {
        latch.countDown();
    }

    @Override
    public void dontAllow(final int reason)
    {
        Logger.i("License check refused: %d, licensed=%b", reason, store.isInstalled()); //$NON-NLS-1$
        latch.countDown();
    }

    @Override
    public void applicationError(final int errorCode)
    {
        Logger.warn("License check error: %d", errorCode); //$NON-NLS-1$
        latch.countDown();
    }
}
