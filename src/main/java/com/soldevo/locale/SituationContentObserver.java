package com.soldevo.locale;

import android.content.ContentProviderClient;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.Handler;
import android.os.Looper;

import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Content observer that will detect changes to the situation or metadata tables.
 * When changes are detected, it will schedule a notification update message on the main thread.
 */
public final class SituationContentObserver extends ContentObserver {
   /**
    * Local reference to the service.
    */
   final SituationService service;

   /**
    * queryActiveSituations looks up priority and name by column name, so both must stay in this
    * projection.
    */
   final String[] situationProjection = { "_id", "name", "priority" };

   final String[] activationProjection = { "situation_id", "is_active" };

   /**
    * Matches metadata rows whose is_active equals 1.
    */
   final String activeSelection = String.format("%s = ?", "is_active");

   final String[] activeSelectionArgs = new String[] { Integer.toString(1) };

   /**
    * Join keys: _id in the situations cursor pairs with situation_id in the metadata cursor.
    */
   private final String[] situationIdProjection = new String[] { "_id" };

   private final String[] situationIdColumn = new String[] { "situation_id" };

   /*
    * The IDs are sorted as text because the CursorJoiner compares the join columns as strings.
    */
   final String idSortOrder = String.format("CAST(%s AS TEXT)", "_id");

   final String idSortOrderText = String.format("CAST(%s AS TEXT)", "_id");

   /**
    * Handler that decouples Handling of the change.
    */
   private final Handler handler;

   /**
    * @param service   {@link SituationService} that this content observable will schedule with other components.
    * @param processor The non-main looper for the merge operation to occur.
    */
   public SituationContentObserver(final SituationService service, final Handler processor) {
      super(processor);

      this.service = service;
      // Results go to the main looper, where NotificationUpdateCallback rebuilds the notification.
      this.handler = new Handler(Looper.getMainLooper(), new NotificationUpdateCallback(this, (byte) 0));

      // onChange queries the provider on the processor thread, so the main looper is rejected to
      // keep that work off the UI thread.
      if (Looper.getMainLooper() == processor.getLooper()) {
         throw new AssertionException();
      }
   }

   /**
    * Returns a map of the active situation keys and names.
    */
   private SortedMap queryActiveSituations() {
      // Keyed by priority, not ID. Two active situations with the same priority leave only the
      // name put last.
      final SortedMap result = new TreeMap<>();

      Cursor situationCursor = null;
      Cursor activeCursor = null;

      try {
         final Cursor[] tmpCursor = new Cursor[2];

         ContentProviderClient client = null;
         try {
            // The provider object is used directly so that both queries can run inside its
            // runInTransaction.
            client = service.getContentResolver().acquireContentProviderClient(SituationUris.CONTENT_URI.getAuthority());

            final LocaleProvider provider = (LocaleProvider)client.getLocalContentProvider();

            // Both queries run in one transaction, so the two cursors see the same data.
            provider.runInTransaction(new QueryRunnable(this, tmpCursor, provider));

            situationCursor = tmpCursor[0];
            activeCursor = tmpCursor[1];
         }
         finally {
            if (null != client) {
               // Releasing the client does not close the cursors. They are closed in the outer
               // finally block.
               client.release();
            }
         }

         /*
          * Create a result set of situation names
          */

         final int situationPriorityColumnIndex = situationCursor.getColumnIndexOrThrow("priority");
         final int situationNameColumnIndex = situationCursor.getColumnIndexOrThrow("name");

         // CursorJoiner needs both cursors sorted ascending on their join columns.
         for (final CursorJoiner.Result joined : new CursorJoiner(situationCursor, situationIdProjection, activeCursor, situationIdColumn)) {
            switch (joined) {
               case BOTH: {
                  /*
                   * Only situations with an active metadata row are included
                   */
                  result.put(situationCursor.getLong(situationPriorityColumnIndex), situationCursor.getString(situationNameColumnIndex));

                  break;
               }

               default: {
                  break;
               }
            }
         }

      }
      finally {
         if (null != situationCursor) {
            situationCursor.close();
         }
         if (null != activeCursor) {
            activeCursor.close();
         }
      }

      /*
       * Map is already sorted due to using a TreeMap
       */
      return new TreeMap(result);
   }

   /**
    * Runs on the processor thread and posts message 0, with a sorted map of priority to name, to
    * the main thread.
    */
   @Override
   public final void onChange(final boolean selfChange) {
      /*
       * Start a transaction so that the underlying data cannot change while querying.
       */
      handler.sendMessage(handler.obtainMessage(0, queryActiveSituations()));
   }
}
