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

/**
 * activeMasks holds component keys of situations currently active.
 */
final class RequeryScheduler
{
  final HashSet               activeMasks = new HashSet();
  final PendingIntent pendingIntent;
  
  final AlarmManager  alarmManager;

  /**
   * Returns the smallest requested delay in milliseconds. Polling caps it at 600000, and it is
   * Long.MAX_VALUE if nothing is timed. Example: polling plus exact 120000 gives 120000.
   */
  static long computeNextRequery(final List situations) {
	
    long nextRequeryTimeout = Long.MAX_VALUE;
    Iterator localIterator = situations.iterator();
    while (localIterator.hasNext())
    {
      Situation localSituation = (Situation)localIterator.next();
      try
      {
        if (localSituation.isPersistent()) {
        	switch (localSituation.getRequeryType()) {
        	  case REQUERY_TYPE_POLLING:
        		Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_POLLING", localSituation.mName);
                if (nextRequeryTimeout > 600000L)
                  nextRequeryTimeout = 600000L;
                break;
        	  case REQUERY_TYPE_EXACT:
        		long l = localSituation.getRequeryMillis();
                Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_EXACT", localSituation.mName);
                Logger.LOGV("Exact requery requested in %d [seconds]", Math.round(l / 1000.0F));
                if (l < nextRequeryTimeout)
                  nextRequeryTimeout = l;
                break;
              /* REQUERY_TYPE_ASYNCHRONOUS来自异步触发，无时间限制 */
        	  case REQUERY_TYPE_ASYNCHRONOUS:
                Logger.LOGV("Situation \"%s\" requesting REQUERY_TYPE_ASYNCHRONOUS", localSituation.mName);
                break;
        	  default:
              		throw new RuntimeException("Fell through switch statement");
        	}
        }
      }
      catch (Exception localException)
      {
        // 出错的情景不影响下一次更新时间
      }
    }
    return nextRequeryTimeout;
  }
  
  

  RequeryScheduler(Context context) {
    // The same PendingIntent (request code 0, explicit AlarmReceiver) is used for set and cancel,
    // so cancel matches the scheduled alarm.
    this.pendingIntent = PendingIntent.getBroadcast(context, 0,
    						new Intent("com.soldevo.locale.intent.action.ALARM_UPDATE_SITUATIONS")
        					.setClassName(context.getPackageName(), AlarmReceiver.class.getName()), PendingIntent.FLAG_IMMUTABLE);
    this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
  }

  final void cancelAlarm() {
	    this.alarmManager.cancel(this.pendingIntent);
  }
    
  /**
   * localHashSet collects component keys of situations satisfied so far in this pass, in rowId
   * order.
   */
  final void evaluateSituations(List list, Context context)
  {
    HashSet localHashSet = new HashSet();
    Iterator iterator = list.iterator();
    while (iterator.hasNext())
    {
      Situation localSituation = (Situation)iterator.next();
      if (!localSituation.isPersistent())
        continue;
      try
      {
        localSituation.updateRequeryState(context);
        if (localSituation.isPersistent() && localSituation.isSatisfied())
        {
          Logger.LOGV("Situation \"%s\" is satisfied", localSituation.mName);
          // An already active situation is given all active masks; a newly satisfied one gets only
          // keys from earlier satisfied situations in this pass.
          localSituation.activate(context, localSituation.isActive() ? activeMasks : localHashSet);
          Set componentKeys = localSituation.getComponentKeys();
          localHashSet.addAll(componentKeys);
          activeMasks.addAll(componentKeys);
          continue;
        }
        if (localSituation.isActive())
        {
          Logger.LOGV("Situation \"%s\" is no longer active, purging mask", localSituation.mName);
          // After removing this situation's keys, this pass's satisfied keys are added back so
          // keys it shares with them stay masked.
          activeMasks.removeAll(localSituation.getComponentKeys());
          activeMasks.addAll(localHashSet);
          localSituation.deactivate(context);
          continue;
        }
        Logger.LOGV("Situation \"%s\" is not satisfied", localSituation.mName);
      }
      catch (Exception localException)
      {
        // A failing situation is reported and skipped so the rest are still evaluated.
        ExceptionService.reportException(context, localException, false);
      }
    }
  }//evaluateSituations
}
