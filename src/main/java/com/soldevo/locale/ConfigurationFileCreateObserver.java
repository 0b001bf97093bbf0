/*
 * Watches a directory for the creation of the file named configuration.zip and reports it once as
 * message 1 on the owner's handler. The path passed to onEvent is the created entry's name
 * relative to the watched directory, so only an exact match counts. Creating any other file leaves
 * the observer armed and watching. After the match it disarms and stops itself, and
 * ConfigurationFileHandler then chooses the next observer and reloads the configuration.
 */
package com.soldevo.locale;

import android.os.FileObserver;

/**
 * Watches the files directory and reports the creation of configuration.zip to the handler.
 */
final class ConfigurationFileCreateObserver extends FileObserver
{
    private ConfigurationFileHandler owner;
    
    private boolean armed = true;
    
    ConfigurationFileCreateObserver(final ConfigurationFileHandler owner, final String dirName)
    {
        // Only CREATE is requested, so writing to or deleting a file in the directory raises no
        // event here.
        super(dirName, FileObserver.CREATE);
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
                case FileObserver.CREATE:
                {
                    // Other names fall through without disarming, so the observer keeps waiting
                    // for the right file.
                    if("configuration.zip".equals(p))
                    {
                        // Disarming before stopWatching keeps events already delivered from
                        // sending the message twice.
                        armed = false;
                        
                        this.stopWatching();
                        
                        owner.owner.handler.sendEmptyMessage(1);
                    }
                }
                break;
                
                default:
                    break;
            }
        }
    }
}

/* vim: set ai et ts=4 sw=4: */
