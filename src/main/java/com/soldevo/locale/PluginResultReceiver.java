/*
 * Handles a condition plug-in's reply, read from the broadcast's result code. While the plug-in's
 * factory is active, it records any switch between satisfied and unsatisfied and marks one pending
 * query as answered. Once no state of that plug-in has queries outstanding, it clears the
 * factory's active flag and asks SituationService for an update broadcast.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.conditions.PluginConditionFactory;
import com.soldevo.locale.service.SituationService;

import java.util.List;

final class PluginResultReceiver extends BroadcastReceiver
{
  private PluginConditionState state;

  PluginResultReceiver(PluginConditionState state)
  {
    this.state = state;
  }

  public final void onReceive(Context context, Intent intent)
  {
    Object[] arrayOfObject1 = new Object[2];
    arrayOfObject1[0] = intent;
    arrayOfObject1[1] = this.state.factory.flattenedName;
    if (PluginConditionFactory.isActive(this.state.factory))
    {
      // Each reply must match a query counted in pendingQueries, so a reply that arrives when the
      // count is 0 throws.
      if (this.state.pendingQueries == 0)
        throw new IllegalStateException("Received Intent that wasn't being waited on");
      Object[] arrayOfObject2 = new Object[1];
      arrayOfObject2[0] = this.state.factory.flattenedName;
      Logger.log("Updating plug-in %s", arrayOfObject2);

      switch (getResultCode())
      {
      case 18:
        Logger.log("Got RESULT_CONDITION_UNKNOWN", new Object[0]);
        break;
      case 16:
        Logger.log("Got RESULT_CONDITION_SATISFIED", new Object[0]);
        // setActive(true) is called only when the reported value flips. A repeated 16 after an
        // earlier 16 changes nothing.
        if (!this.state.reportedSatisfied)
        {
          PluginConditionState currentState = this.state;
          currentState.reportedSatisfied = true;
          PluginConditionFactory.setActive(currentState.factory, true);
        }
        break;
      case 17:
        Logger.log("Got RESULT_CONDITION_UNSATISFIED", new Object[0]);
        if (this.state.reportedSatisfied)
        {
          PluginConditionState currentState = this.state;
          currentState.reportedSatisfied = false;
          PluginConditionFactory.setActive(currentState.factory, true);
        }
        break;
      // Codes other than 16 and 17, 18 included, leave reportedSatisfied unchanged but still count
      // as an answered query below.
      default:
        Object[] arrayOfObject3 = new Object[1];
        arrayOfObject3[0] = Integer.valueOf(getResultCode());
        break;
      }

      PluginConditionState.decrementPending(this.state);
      if (PluginConditionFactory.hasStates(this.state.factory))
      {
        // Sum the queries still outstanding across all states of this plug-in
        int pendingTotal = 0;
        for (PluginConditionState pluginState : (List<PluginConditionState>) PluginConditionFactory.getStates(this.state.factory))
        {
          // Example: two states have 1 and 2 queries pending. This reply takes the first to 0, the
          // total is 2, and no broadcast goes out until the other two replies arrive.
          if (pluginState.pendingQueries > 0)
            pendingTotal += pluginState.pendingQueries;
        }
        if (pendingTotal > 0)
        {
          Object[] arrayOfObject7 = new Object[1];
          arrayOfObject7[0] = Integer.valueOf(pendingTotal);
        }
        else
        {
          PluginConditionFactory.setActive(this.state.factory, false);
          SituationService.sendUpdateBroadcast(context, null, false);
        }
      }
    }
  }
}
