/*
 * Handles a plug-in's REQUEST_QUERY broadcast by refreshing every PluginConditionFactory
 * registered for the activity class named in the intent. It returns early when the extras cannot
 * be read, when no activity is named, or when no factory matches. Matching factories are collected
 * from the shared instances map under instancesLock. If the first match is not being monitored, it
 * asks SituationService for a general update; otherwise it calls refreshState on each match with a
 * fresh REQUEST_QUERY intent, which bypasses the factory's five-minute query throttle.
 */
package com.soldevo.locale.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class PluginConditionFactory$PluginAsynchronousUpdateReceiver
    extends BroadcastReceiver
{

    private static final String TAG;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String tag = TAG;
        Object args[] = new Object[1];
        args[0] = intent.getAction();
        // Every other action is ignored.
        if("com.soldevo.locale.intent.action.REQUEST_QUERY".equals(intent.getAction()))
        {
            try
            {
                // reading the extras throws here if they cannot be unparcelled
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                    bundle.containsKey(null);
            }
            catch(Exception exception)
            {
                String errorTag = TAG;
                return;
            }
            String activity = intent.getStringExtra("com.soldevo.locale.intent.extra.ACTIVITY");
            if(TextUtils.isEmpty(activity))
            {
                String emptyTag = TAG;
            }
            else
            {
                Logger.log(TAG, "onReceive", "Received update request for %s", activity);
                List conditions = Collections.synchronizedList(new LinkedList());
                // This is the same lock getInstance takes, so the map cannot change while it is
                // iterated here.
                synchronized (PluginConditionFactory.instancesLock)
                {
                    for(PluginConditionFactory factory : (Collection<PluginConditionFactory>)PluginConditionFactory.instances.values())
                    {
                        // Matching uses the activity class name only, so factories for different
                        // packages that share a class name are all collected.
                        if(factory.getPluginActivityClassName().equals(activity))
                            conditions.add(factory);
                    }
                    if(conditions.isEmpty())
                    {
                        Logger.log(TAG, "onReceive", "No plug-in instances registered for %s", activity);
                        return;
                    }
                }
                // When the factory is not being monitored (engine not running), a full condition check
                // runs with no intent instead of per-factory refreshes.
                if(!PluginConditionFactory.isActive((PluginConditionFactory)conditions.get(0)))
                {
                    String notRunningTag = TAG;
                    SituationService.requestUpdate(context, null, false);
                }
                else
                {
                    // A new intent is built instead of reusing the received one, so none of the
                    // sender's extras reach refreshState.
                    Intent intent1 = new Intent("com.soldevo.locale.intent.action.REQUEST_QUERY");
                    for(PluginConditionFactory factory : (List<PluginConditionFactory>)conditions)
                        factory.refreshState(context, intent1);
                }
            }
        }
    }

    static 
    {
        TAG = (new StringBuilder()).append(PluginConditionFactory.TAG).append(".").append(PluginConditionFactory$PluginAsynchronousUpdateReceiver.class.getSimpleName()).toString();
    }

}
