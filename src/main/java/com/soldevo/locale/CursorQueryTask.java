/*
 * Fills the caller's two-slot array: slot 0 gets the situation cursor and slot 1 the metadata
 * cursor, each sorted on its id as text for CursorJoiner. loadSituations runs this inside the
 * provider's transaction and closes both cursors.
 */
package com.soldevo.locale;

import android.database.Cursor;

import com.soldevo.locale.storage.provider.LocaleProvider;

final class CursorQueryTask implements Runnable
{
    private Cursor[]       cursors;

    private LocaleProvider provider;

    CursorQueryTask(final Cursor[] cursors, final LocaleProvider provider)
    {
        this.cursors = cursors;
        this.provider = provider;
    }

    @Override
    public final void run()
    {
        cursors[0] = provider.query(SituationUris.CONTENT_URI, SituationHandler.situationProjection, null, null,
                SituationHandler.idSortOrder);

        cursors[1] = provider.query(SituationMetadataUris.CONTENT_URI, SituationHandler.activeProjection, null,
                null, SituationHandler.situationIdSortOrder);
    }
}
