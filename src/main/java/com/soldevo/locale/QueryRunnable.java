/*
 * Runs the two queries that SituationContentObserver joins, inside the provider's transaction so
 * that both see the same data. Because Runnable returns nothing, the cursors go into the caller's
 * array: slot 0 gets every situation, slot 1 the metadata rows with is_active = 1, and the caller
 * closes both.
 */
package com.soldevo.locale;

import android.database.Cursor;

import com.soldevo.locale.storage.provider.LocaleProvider;

final class QueryRunnable implements Runnable {
   private SituationContentObserver observer;
   private Cursor[] cursors;
   private LocaleProvider provider;

   QueryRunnable(final SituationContentObserver observer, final Cursor[] tmpCursor, final LocaleProvider provider) {
      this.observer = observer;
      this.cursors = tmpCursor;
      this.provider = provider;
   }

   @Override
   public final void run() {
      cursors[0] = provider.query(SituationUris.CONTENT_URI, observer.situationProjection, null, null, observer.idSortOrder);

      cursors[1] = provider.query(SituationMetadataUris.CONTENT_URI, observer.activationProjection, observer.activeSelection, observer.activeSelectionArgs, observer.idSortOrderText);
   }
}
