/*
 * Changes that arrive after shutdown, when contentObserver is null, are ignored. The wake lock
 * acquired here is released by handleMessage when the rebuild runs. The hasMessages check keeps at
 * most one rebuild pending, sent 2000 ms after the first change of a burst.
 */
package com.soldevo.locale;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Coalesces provider changes into one delayed rebuild (MESSAGE_REBUILD_SITUATIONS).
 */
final class SituationObserver extends ContentObserver {
  private SituationHandler situationHandler;
  
  public SituationObserver(SituationHandler situationHandler, Handler handler)
  {
    super(handler);
    this.situationHandler = situationHandler;
  }
  
  public final void onChange(boolean selfChange)
  {
    super.onChange(selfChange);
    if ((this.situationHandler.contentObserver != null) && (!this.situationHandler.hasMessages(SituationHandler.MESSAGE_REBUILD_SITUATIONS)))
    {
      this.situationHandler.wakeLock.acquire();
      this.situationHandler.sendEmptyMessageDelayed(SituationHandler.MESSAGE_REBUILD_SITUATIONS, 2000L);
    }
  }
}
