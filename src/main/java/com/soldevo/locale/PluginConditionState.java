/*
 * Keeps the state of one plug-in condition: its extras, the satisfied value last reported and a
 * count of queries still awaiting a reply. It owns a PluginResultReceiver, bound to itself, which
 * updates these fields as replies arrive.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;

import com.soldevo.locale.conditions.PluginConditionFactory;

public final class PluginConditionState
  implements ConditionState
{
  public final Bundle extras;
  final PluginConditionFactory factory;
  public boolean reportedSatisfied;

  private PluginConditionState(PluginConditionFactory factory, Bundle extras)
  {
    this.factory = factory;
    this.extras = extras;
    this.reportedSatisfied = false;
    this.pendingQueries = 0;
    this.receiver = new PluginResultReceiver(this);
  }

  public PluginConditionState(PluginConditionFactory factory, Bundle extras, byte ignored)
  {
    this(factory, extras);
  }

  // Returns the count from before the decrement
  public static int decrementPending(PluginConditionState state)
  {
    int previousCount = state.pendingQueries;
    // No lower bound is applied here. PluginResultReceiver throws before calling this when the
    // count is already 0.
    state.pendingQueries = (previousCount - 1);
    return previousCount;
  }

  public final int getConditionResult(Context context)
  {
    // 16 and 17 are the codes PluginResultReceiver logs as satisfied and unsatisfied.
    if (this.isSatisfied)
      return 16;
    return 17;
  }

  public final PluginComponent getPluginComponent()
  {
    return this.factory;
  }

  public final RequeryType getRequeryType()
  {
    return RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
  }

  public final long getRequeryDelay()
  {
    // Asynchronous conditions have no fixed delay, so asking for one throws.
    throw new UnsupportedOperationException();
  }

  public boolean isSatisfied = false;
  public final BroadcastReceiver receiver;
  public int pendingQueries = 0;

}
