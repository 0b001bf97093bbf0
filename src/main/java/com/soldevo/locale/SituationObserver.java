package com.soldevo.locale;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Coalesces provider changes into one delayed rebuild (MESSAGE_REBUILD_SITUATIONS).
 */
final class SituationObserver extends ContentObserver {
  private SituationHandler situationHandler;
  
  public SituationObserver(SituationHandler handler, Handler handler1)
  {
    super(handler1);
    this.situationHandler = handler;
  }
  
  public final void onChange(boolean paramBoolean)
  {
    super.onChange(paramBoolean);
    // If a rebuild is already pending, the change is ignored. Writes within 2000 ms therefore
    // cause one rebuild, and the wake lock is acquired only once.
    if ((this.situationHandler.contentObserver != null) && (!this.situationHandler.hasMessages(SituationHandler.MESSAGE_REBUILD_SITUATIONS)))
    {
      this.situationHandler.wakeLock.acquire();
      this.situationHandler.sendEmptyMessageDelayed(SituationHandler.MESSAGE_REBUILD_SITUATIONS, 2000L);
    }
  }
}
