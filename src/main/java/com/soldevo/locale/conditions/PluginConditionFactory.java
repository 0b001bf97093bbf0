/*
 * Per-plug-in condition factory, one per package and activity pair, kept in a static map that the
 * asynchronous update receiver also reads. startMonitoring creates a PluginConditionHandler,
 * copies the PluginConditionState list and builds a QUERY_CONDITION intent aimed at the plug-in's
 * receiver; stopMonitoring clears these under the same lock. On the main thread, refreshState only
 * posts the intent to the handler. Off the main thread, it copies each state's reported result
 * into isSatisfied once no replies are pending, then, unless throttled, sends one ordered query
 * broadcast per state and routes the replies to that state's receiver.
 */
package com.soldevo.locale.conditions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.soldevo.locale.ConditionState;
import com.soldevo.locale.Logger;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.PluginConditionHandler;
import com.soldevo.locale.PluginConditionState;
import com.soldevo.locale.PluginUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class PluginConditionFactory extends ConditionFactory
{

    static final String TAG = PluginConditionFactory.class.getSimpleName();

    /**
     * Keyed by PluginComponent.flattenName of package and activity class, and guarded by
     * instancesLock, including inside the update receiver.
     */
    static final Map instances = new HashMap();

    /**
     * An empty array used only as a monitor object.
     */
    static final Object instancesLock[] = new Object[0];

    /**
     * True between startMonitoring and stopMonitoring, and read without the lock by isActive and
     * refreshState.
     */
    boolean enabled = false;

    private Handler handler;

    private final Object handlerLock[] = new Object[0];

    /**
     * The elapsedRealtime of the last query round; 0 means no round yet, which disables throttling
     * for the next refresh.
     */
    private long lastQueryTime = 0L;

    private Intent queryIntent;

    boolean pendingUpdate = false;

    List pluginStates;

    private PluginConditionFactory(String pluginPackageName, String pluginActivityClassName, String icon)
    {
        super(pluginPackageName, pluginActivityClassName, icon);
    }

    /**
     * The icon is used only when a new instance is created; a later call with another icon returns
     * the existing factory unchanged.
     */
    public static PluginConditionFactory getInstance(String pluginPackageName, String pluginActivityClassName, String icon)
    {
        PluginConditionFactory factory;
        synchronized (instancesLock)
        {
            String key = PluginComponent.flattenName(pluginPackageName, pluginActivityClassName);
            factory = (PluginConditionFactory)instances.get(key);
            if(null == factory)
            {
                factory = new PluginConditionFactory(pluginPackageName, pluginActivityClassName, icon);
                instances.put(key, factory);
            }
        }
        return factory;
    }

    public static boolean isActive(PluginConditionFactory factory)
    {
        return factory.enabled;
    }

    public static void setActive(PluginConditionFactory factory, boolean pendingUpdate)
    {
        factory.pendingUpdate = pendingUpdate;
    }

    public static boolean hasStates(PluginConditionFactory factory)
    {
        return null != factory.pluginStates;
    }

    public static List getStates(PluginConditionFactory factory)
    {
        return factory.pluginStates;
    }

    @Override
    public final ConditionState createState(Bundle conditionBundle)
    {
        return new PluginConditionState(this, conditionBundle, (byte) 0);
    }

    @Override
    public final void startMonitoring(Context context, List states)
    {
        synchronized (handlerLock)
        {
            handler = new PluginConditionHandler(this, context);
            enabled = true;
            // States are copied into a new list, so later changes to the caller's list do not
            // reach this factory.
            pluginStates = new LinkedList();
            for (Iterator i = states.iterator(); i.hasNext();)
            {
                PluginConditionState state = (PluginConditionState)i.next();
                pluginStates.add(state);
            }

            queryIntent = new Intent("com.soldevo.locale.intent.action.QUERY_CONDITION");
            queryIntent.setClassName(getPluginPackageName(), getReceiverClassName());
            // Resetting this to 0 makes the first off-main-thread refresh after starting always
            // send queries.
            lastQueryTime = 0;
        }
    }

    @Override
    public final void stopMonitoring(Context context)
    {
        synchronized (handlerLock)
        {
            enabled = false;
            queryIntent = null;
            pluginStates = null;
            // Removing what-0 messages drops refreshes that were posted but not yet handled. This
            // needs a non-null handler, so stopMonitoring depends on an earlier startMonitoring.
            handler.removeMessages(0);
            handler = null;
        }
    }

    @Override
    public final void refreshState(Context context, Intent intent)
    {
        if(Looper.getMainLooper().equals(Looper.myLooper()))
        {
            // queries are sent from the handler rather than the main thread
            synchronized (handlerLock)
            {
                // The post happens only while monitoring has set a handler; otherwise the call
                // does nothing.
                if(null != handler)
                    handler.sendMessage(handler.obtainMessage(0, intent));
            }
        }
        else if(!enabled)
        {
            String tag = TAG;
        }
        else
        {
            try
            {
                boolean noPendingQueries = true;
                // While any state still awaits a reply, no isSatisfied value changes, so results
                // are published together once every query of the round has answered.
                for(Iterator iterator = pluginStates.iterator(); iterator.hasNext();)
                {
                    if(((PluginConditionState)iterator.next()).pendingQueries > 0)
                    {
                        String tag = TAG;
                        noPendingQueries = false;
                        break;
                    }
                }

                if(noPendingQueries)
                {
                    for(Iterator iterator = pluginStates.iterator(); iterator.hasNext();)
                    {
                        PluginConditionState condition = (PluginConditionState)iterator.next();
                        condition.isSatisfied = condition.reportedSatisfied;
                    }
                }

                // re-query at most every five minutes unless asked or forced to
                if(SystemClock.elapsedRealtime() - lastQueryTime <= 300000L && 0L != lastQueryTime && (intent == null || !"com.soldevo.locale.intent.action.REQUEST_QUERY".equals(intent.getAction()) && !intent.getBooleanExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", false)))
                {
                    String tag = TAG;
                    (new Object[1])[0] = 5L;
                }
                else
                {
                    // This branch runs when more than 300000 ms have passed, when no round has run
                    // yet, or when the intent is a REQUEST_QUERY or carries the force extra. For
                    // example, a last round at 1,000,000 ms and a null intent at 1,200,000 ms is
                    // skipped, since 200,000 ≤ 300,000.
                    lastQueryTime = SystemClock.elapsedRealtime();
                    for(Iterator iterator = pluginStates.iterator(); iterator.hasNext();)
                    {
                        PluginConditionState condition = (PluginConditionState)iterator.next();
                        // The counter rises before sending and falls again if sending throws, so
                        // only broadcasts actually sent count as pending.
                        condition.pendingQueries++;
                        // The same queryIntent is reused for every state, so this extra is
                        // overwritten on each pass and removed in the finally block.
                        queryIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", condition.extras);
                        try
                        {
                            if(PluginUtils.isDebugMode())
                                queryIntent.addFlags(8);
                            Logger.log(TAG, "update", "Querying plug-in condition %s", getName());
                            // The ordered broadcast has no required permission, uses the state's
                            // receiver as result receiver on the handler, and carries initial code
                            // 17 with no data or extras.
                            context.sendOrderedBroadcast(queryIntent, null, condition.receiver, handler, 17, null, null);
                        }
                        catch(Exception exception)
                        {
                            String tag = TAG;
                            condition.pendingQueries--;
                        }
                    }
                }
            }
            finally
            {
                // This runs on every off-main-thread path past the enabled check, the throttled
                // one included, so no state's bundle is left on the reused intent.
                queryIntent.removeExtra("com.soldevo.locale.intent.extra.BUNDLE");
            }
        }
    }

}
