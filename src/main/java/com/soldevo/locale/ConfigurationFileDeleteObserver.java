/*
 * Watches a path for deletion and reports the first DELETE or DELETE_SELF event as message 1 on
 * the owner's handler. It then disarms and stops watching, so each instance reports only once.
 * ConfigurationFileHandler gives it the path of configuration.zip itself. When message 1 arrives
 * and the file is gone, that handler starts a create observer on the files directory instead.
 */
package com.soldevo.locale;

import android.os.FileObserver;

/**
 * Watches configuration.zip and reports its first delete event to the handler.
 */
final class ConfigurationFileDeleteObserver extends FileObserver
{
    private ConfigurationFileHandler owner;
    
    private boolean armed = true;
    
    ConfigurationFileDeleteObserver(final ConfigurationFileHandler owner, final String dirName)
    {
        // DELETE_SELF fires when the watched path itself is removed, and DELETE when an entry
        // inside a watched directory is removed, so both cases are covered.
        super(dirName, FileObserver.DELETE | FileObserver.DELETE_SELF);
        this.owner = owner;
    }
    
    @Override
    public final void onEvent(int event, String p)
    {
        final Object[] logArgs = { Integer.valueOf(event), p };
        
        if(armed)
        {
            switch(event)
            {
                case FileObserver.DELETE:
                case FileObserver.DELETE_SELF:
                {
                    // Once cleared, later delete events are ignored even if they are delivered
                    // before the stop takes effect.
                    armed = false;
                    
                    this.stopWatching();
                    
                    owner.owner.handler.sendEmptyMessage(1);
                }
                break;
                
                default:
                    break;
            }
        }
    }
}

/* vim: set ai et ts=4 sw=4: */
