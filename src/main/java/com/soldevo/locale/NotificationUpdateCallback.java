/*
 * Runs on the main looper and rewrites the service's ongoing notification whenever it receives
 * message 0 carrying a SortedMap of active situation keys to names. It remembers the keys and
 * names from the previous update, builds a title listing the current names in key order, or a
 * fixed text when none is active, and posts the result again through startForeground. Any other
 * message code throws IllegalArgumentException.
 */
package com.soldevo.locale;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;

import com.soldevo.locale.service.SituationService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

final class NotificationUpdateCallback implements Handler.Callback {
   /**
    * The keys of the situations that were active at the last update
    */
   private Set knownIds;

   /**
    * The names of the situations that were active at the last update, by key
    */
   private Map knownNames = new HashMap();

   private SituationContentObserver observer;
   
   private NotificationUpdateCallback(SituationContentObserver observer) {
      this.observer = observer;
      knownIds = new HashSet<>();
   }

   NotificationUpdateCallback(SituationContentObserver observer, final byte ignored) {
      this(observer);
   }

   @Override
   public final boolean handleMessage(final Message msg) {
      switch (msg.what) {
         case 0: {

            // A message that arrives after the service is destroyed is ignored but still reported
            // as handled, because the method returns true.
            if (!SituationService.isDestroyed(observer.service)) {

               // Keys are matched against the stored ids and against lastKey(), so they must be
               // mutually comparable and stay equal across updates; values are cast to String.
               final SortedMap active = (SortedMap)msg.obj;

               /*
                * Calculate the delta between all active situation names
                */
               final List activated = new LinkedList();

               for (final Object key : active.keySet()) {
                  if (!knownIds.contains(key)) {
                     activated.add(active.get(key));
                  }
               }

               final List deactivated = new LinkedList();

               for (final Object key : knownIds) {
                  if (!active.containsKey(key)) {
                     deactivated.add(knownNames.get(key));
                  }
               }

               /*
                * Clear the ticker text before updating the ongoing notification.
                */
               SituationService.getNotification(observer.service).tickerText = null;

               // Both are copies, so later changes to the sender's map do not alter what the next
               // update compares against.
               knownIds = new HashSet(active.keySet());
               knownNames = new HashMap(active);

               final StringBuilder situationNames = new StringBuilder();

               // An empty map gives a fixed resource text instead of an empty title.
               if (0 == active.size()) {
                  situationNames.append(observer.service.getString(R.string.notification_ongoing_primary_no_active_situations));
               } else {
                  for (final Object key : active.keySet()) {
                     final String situationName = (String)active.get(key);

                     // Every name except the one under the last key goes through the separator
                     // format; with keys 1, 2, 3 named A, B, C the title is format(A) + format(B)
                     // + "C".
                     if (!active.lastKey().equals(key)) {
                        situationNames.append(observer.service.getString(R.string.notification_ongoing_primary_comma_separator_format, situationName));
                     } else {
                        situationNames.append(situationName);
                     }
                  }
               }

               // recoverBuilder rebuilds a builder from the stored notification, so settings other
               // than title and text carry over; because its tickerText was just set to null, the
               // rebuilt notification has no ticker, and it is stored back on the service.
               SituationService.setNotification(observer.service, Notification.Builder.recoverBuilder(observer.service.getApplicationContext(),
                  SituationService.getNotification(observer.service)).setContentTitle(situationNames)
                  .setContentText(observer.service.getString(R.string.notification_ongoing_secondary)).build());

               // Calling startForeground again with id 5, the same id ServiceHandler uses,
               // replaces the notification already shown.
               observer.service.startForeground(5, SituationService.getNotification(observer.service));
            }

            break;
         }

         default: {
            /*
             * Unknown Message
             */
            throw new IllegalArgumentException();
         }
      }
      return true;
   }
}
