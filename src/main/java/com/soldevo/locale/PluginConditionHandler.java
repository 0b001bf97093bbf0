/*
 * Handler that passes each message's obj, cast to Intent, to the factory's onIntentReceived
 * together with the stored context.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.soldevo.locale.conditions.PluginConditionFactory;

public final class PluginConditionHandler extends Handler
{
  private Context context;
  private PluginConditionFactory conditionFactory;

  public PluginConditionHandler(PluginConditionFactory factory, Context context)
  {
    this.conditionFactory = factory;
    this.context = context;
  }

  public final void handleMessage(Message message)
  {
    // A message whose obj is not an Intent fails the cast with ClassCastException.
    this.conditionFactory.onIntentReceived(this.context, (Intent)message.obj);
  }
}
