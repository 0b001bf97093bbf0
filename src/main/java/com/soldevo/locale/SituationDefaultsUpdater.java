/*
 * Each message with what 0 carries a Configuration; on the first such message, or when the locale
 * differs from the previous one, the defaults situation (priority 2147483647) is renamed to the
 * localized defaults name through one provider batch. The batch first asserts that exactly one
 * defaults row exists and that none already has the new name. If either check fails, the update is
 * skipped. lastConfiguration carries state between messages.
 */
package com.soldevo.locale;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.ArrayList;

/**
 * Renames the defaults situation whenever the locale of the configuration changes.
 */
public final class SituationDefaultsUpdater implements Handler.Callback {
    /**
     * Reference to the content provider.
     */
    private LocaleProvider provider;

    /**
     * where clause for querying for the defaults
     */
    private String selection;

    /**
     * selection args for querying for the defaults
     */
    private String[] selectionArgs;

    /**
     * the last known Configuration state
     */
    private Configuration lastConfiguration;

    /**
     * Creates a new instance.
     *
     * @param provider a reference to the content provider.
     */
    public SituationDefaultsUpdater(final LocaleProvider provider) {
        this.provider = provider;

        // Picks out the defaults situation by its priority; the first assert and the final update
        // share it.
        this.selection = String.format("%s = ?", "priority"); //$NON-NLS-1$ //$NON-NLS-2$
        this.selectionArgs = new String[] {//
                Long.toString(2147483647L) //
        };

        // Null means no configuration has been seen yet, so the first message always attempts the
        // rename.
        this.lastConfiguration = null;
    }

    /**
     * The byte argument is never read, so this builds the same object as the one-argument form.
     */
    public SituationDefaultsUpdater(final LocaleProvider provider, final byte ignored) {
        this(provider);
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            case 0:
                final Configuration currentConfiguration = (Configuration) message.obj;

                // diff returns a bitfield of changed settings; it is only computed when a previous
                // configuration exists, otherwise 0 is used and the null check decides.
                final int changedBitfield = null == lastConfiguration ? 0 : lastConfiguration.diff(currentConfiguration);
                if (null == lastConfiguration
                        || Configuration.needNewResources(changedBitfield, ActivityInfo.CONFIG_LOCALE)) {

                    final String defaultSituationName = provider.getContext().getString(R.string.editsituation_defaults_name);

                    final ArrayList<ContentProviderOperation> queries = new ArrayList<ContentProviderOperation>();

                    /*
                     * Determine if a defaults situation exists.
                     */
                    queries.add(ContentProviderOperation.newAssertQuery(SituationUris.CONTENT_URI)//
                            .withSelection(selection, selectionArgs)//
                            .withExpectedCount(1)//
                            .build());

                    /*
                     * Determine if the defaults situation already has the defaults name.
                     */
                    queries.add(ContentProviderOperation.newAssertQuery(SituationUris.CONTENT_URI)//
                            .withSelection(String.format("%s = ? AND %s = ?", //$NON-NLS-1$
                                    "priority", //$NON-NLS-1$
                                    "name"), //$NON-NLS-1$
                                    new String[] { //
                                    Long.toString(2147483647L), //
                                    defaultSituationName //
                                    })//
                            .withExpectedCount(0)//
                            .build());

                    queries.add(ContentProviderOperation.newUpdate(SituationUris.CONTENT_URI)//
                            .withSelection(selection, selectionArgs)//
                            .withValue("name", defaultSituationName)//$NON-NLS-1$
                            .build());

                    // Operations run in order, and a failed assertion throws
                    // OperationApplicationException before later operations run. For example, if
                    // the row is already named correctly, the second assert fails and the update
                    // never executes.
                    try {
                        provider.getContext().getContentResolver().applyBatch(LocaleProvider.CONTENT_URI.getAuthority(), queries);
                    } catch (final OperationApplicationException e) {
                        /*
                         * The defaults situation is missing or already has this name
                         */
                    } catch (final RemoteException e) {
                        // handleMessage cannot declare RemoteException, so it is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                }

                // Stored even when no rename happened, so the next message is compared with this
                // configuration.
                this.lastConfiguration = currentConfiguration;
                break;
            default:
                // Only what 0 is supported; any other value is a caller error.
                throw new IllegalArgumentException(String.format("unrecognized what %d", message.what)); //$NON-NLS-1$
        }

        // Returning true tells the Handler the message was fully handled.
        return true;
    }
}
