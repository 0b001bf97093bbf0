/*
 * Broadcast receiver that forwards each intent it gets to ConditionChecker.checkConditions. It
 * first confirms that the intent's extras can be read, and returns without any check when reading
 * them throws. The force-check extra is removed before forwarding, so the checker never receives
 * it from this receiver.
 */
package com.soldevo.locale.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldevo.locale.service.ConditionChecker;

public final class ContactConditionFactory$PhoneStateReceiver
    extends BroadcastReceiver
{

    private static final String TAG;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String tag = TAG;
        Object args[] = new Object[1];
        args[0] = intent.getAction();
        try
        {
            // reading the extras throws here if they cannot be unparcelled
            Bundle extras = intent.getExtras();
            if(extras != null)
                extras.get(null);
        }
        catch(Exception exception)
        {
            String errorTag = TAG;
            return;
        }
        // This removal changes the received intent itself, after its extras have been shown to be
        // readable.
        intent.removeExtra("com.soldevo.locale.intent.extra.FORCE_CONDITION_CHECK");
        ConditionChecker.checkConditions(context, intent);
    }

    static 
    {
        // TAG starts with the factory's TAG and a dot, followed by this class's simple name.
        TAG = (new StringBuilder()).append(ContactConditionFactory.TAG).append(".").append(ContactConditionFactory$PhoneStateReceiver.class.getSimpleName()).toString();
    }

}
