/*
 * Evaluates the situation list and works out when it must next be evaluated again.
 * evaluateSituations walks the persistent situations in list order, activating the satisfied ones
 * and deactivating those no longer satisfied. activeMasks keeps the component keys of active
 * situations from one pass to the next. computeNextRequery reduces the requests of all persistent
 * situations to one delay, and pendingIntent and alarmManager let the caller set or cancel the
 * wake-up alarm.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.service.receivers.internal.AlarmReceiver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class RequeryScheduler
{
  /**
   * Component keys of situations activated in earlier passes. The handler clears it on shutdown
   * and on rebuild.
   */
  final HashSet               activeMasks = new HashSet();
  final PendingIntent pendingIntent;
  
  final AlarmManager  alarmManager;

  static long computeNextRequery(final List situations) {
	
    // Stays Long.MAX_VALUE when no persistent situation asks for a timed requery.
    long nextRequeryTimeout = Long.MAX_VALUE;
    Iterator iterator = situations.iterator();
    while (iterator.hasNext())
    {
      Situation situation = (Situation)iterator.next();
      try
      {
        if (situation.isPersistent()) {
        	switch (situation.getRequeryType()) {
        	  case REQUERY_TYPE_POLLING:
        		Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_POLLING", situation.mName);
                // Polling caps the delay at 600000 ms, which is ten minutes. Example: one polling
                // request and one exact request of 120000 ms give 120000; an exact request of
                // 900000 ms with a polling request gives 600000.
                if (nextRequeryTimeout > 600000L)
                  nextRequeryTimeout = 600000L;
                break;
        	  case REQUERY_TYPE_EXACT:
        		long requeryMillis = situation.getRequeryMillis();
                Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_EXACT", situation.mName);
                Logger.LOGV("Exact requery requested in %d [seconds]", Math.round(requeryMillis / 1000.0F));
                if (requeryMillis < nextRequeryTimeout)
                  nextRequeryTimeout = requeryMillis;
                break;
              /* REQUERY_TYPE_ASYNCHRONOUS来自异步触发，无时间限制 */
        	  case REQUERY_TYPE_ASYNCHRONOUS:
                Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_ASYNCHRONOUS", situation.mName);
                break;
        	  default:
              		// This is thrown inside the try, so the catch below absorbs it and the
              		// situation is skipped.
              		throw new RuntimeException("Fell through switch statement");
        	}
        }
      }
      catch (Exception e)
      {
        // 出错的情景不影响下一次更新时间
      }
    }
    return nextRequeryTimeout;
  }
  
  

  RequeryScheduler(Context context) {
    // Request code 0 with this fixed explicit Intent, so cancelAlarm and every alarmManager.set
    // with this PendingIntent refer to the same alarm.
    this.pendingIntent = PendingIntent.getBroadcast(context, 0,
    						new Intent("com.soldevo.locale.intent.action.ALARM_UPDATE_SITUATIONS")
        					.setClassName(context.getPackageName(), AlarmReceiver.class.getName()), PendingIntent.FLAG_IMMUTABLE);
    this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
  }

  final void cancelAlarm() {
	    this.alarmManager.cancel(this.pendingIntent);
  }
    
  /**
   * satisfiedKeys collects component keys of situations satisfied so far in this pass, in rowId
   * order.
   */
  final void evaluateSituations(List situations, Context context)
  {
    HashSet satisfiedKeys = new HashSet();
    Iterator iterator = situations.iterator();
    while (iterator.hasNext())
    {
      Situation situation = (Situation)iterator.next();
      if (!situation.isPersistent())
        continue;
      try
      {
        // The requery state is refreshed before satisfaction is read.
        situation.updateRequeryState(context);
        if (situation.isPersistent() && situation.isSatisfied())
        {
          Logger.LOGV("Situation \"%s\" is satisfied", situation.mName);
          // A situation that is already active gets the long-lived activeMasks. A newly active one
          // gets only the keys of situations satisfied earlier in this pass.
          situation.activate(context, situation.isActive() ? activeMasks : satisfiedKeys);
          Set componentKeys = situation.getComponentKeys();
          satisfiedKeys.addAll(componentKeys);
          activeMasks.addAll(componentKeys);
          continue;
        }
        if (situation.isActive())
        {
          Logger.LOGV("Situation \"%s\" is no longer active, purging mask", situation.mName);
          activeMasks.removeAll(situation.getComponentKeys());
          // Removing this situation's keys can drop keys it shares with situations already
          // satisfied in this pass, so those keys are added back.
          activeMasks.addAll(satisfiedKeys);
          situation.deactivate(context);
          continue;
        }
        Logger.LOGV("Situation \"%s\" is not satisfied", situation.mName);
      }
      catch (Exception e)
      {
        // A situation that fails is reported, and the loop goes on to the next one.
        ExceptionService.reportException(context, e, false);
      }
    }
  }//evaluateSituations
}
