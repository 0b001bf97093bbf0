/*
 * Dispatches messages for LocationBaseActivity. what 1 turns polling off if it is on, what 2
 * refreshes the activity's provider and requests updates, and other codes go to Handler.
 */
package com.soldevo.locale;

import android.os.Handler;
import android.os.Message;

final class PollingHandler extends Handler
{
  private LocationBaseActivity outer;

  PollingHandler(LocationBaseActivity activity)
  {
    this.outer = activity;
  }

  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
    default:
      super.handleMessage(message);
      return;
    case 1:
      if (this.outer.polling)
        this.outer.setPolling(false);
      break;
    case 2:
      this.outer.provider.refresh();
      this.outer.provider.requestUpdates();
    }
  }
}
