package com.soldevo.locale;

/**
 * Notifies the listener on the main thread that the preferences have changed.
 */
final class MainThreadNotifier implements Runnable
{
    /**
     * The listener owning this notifier.
     */
    private PreferenceValueListener listener;

    /**
     * Constructs a new thread notifier.
     *
     * @param listener The listener on which to call {@link PreferenceValueListener#dispatchChange()}.
     */
    MainThreadNotifier(final PreferenceValueListener listener)
    {
        super();
        this.listener = listener;
    }

    /**
     * Notifies the {@link #listener} that the preference has changed.
     */
    @Override
    public final void run()
    {
        // Runs on the main looper; dispatchChange rechecks the owner's current listener, so a
        // notifier posted before unregistering does nothing.
        listener.dispatchChange();
    }//End run()
}//End MainThreadNotifier
