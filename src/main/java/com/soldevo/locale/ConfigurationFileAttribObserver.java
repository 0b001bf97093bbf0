/*
 * Watches one file path and turns its first attribute-change event into message 1 on the owner's
 * handler. Other event types reach onEvent and are ignored. After the first ATTRIB event the
 * observer disarms and stops itself, so each instance reports at most once. In
 * ConfigurationFileHandler, message 1 installs the next observer and reloads the configuration.
 */
package com.soldevo.locale;

import android.os.FileObserver;

/**
 * Watches configuration.zip and reports the first attribute change to the handler.
 */
final class ConfigurationFileAttribObserver extends FileObserver
{
    private ConfigurationFileHandler owner;
    
    /**
     * Cleared on the first ATTRIB event, so events already queued after stopWatching send no
     * second message.
     */
    private boolean armed = true;
    ConfigurationFileAttribObserver(final ConfigurationFileHandler owner, final String dirName)
    {
        // The mask asks for every event type, but only ATTRIB is acted on below.
        super(dirName, FileObserver.ALL_EVENTS);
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
                case FileObserver.ATTRIB:
                {
                    armed = false;
                    
                    this.stopWatching();
                    // owner.owner is the AppContainer that holds the handler, whose callback
                    // handles what 1.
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
