package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.soldevo.locale.analytics.ExceptionService;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

final class ConfigurationFileHandler implements Handler.Callback
{

	/**
	 * Broadcast sent when a newer configuration is loaded; null if none is sent.
	 */
	private final Intent intent;
    final AppContainer owner;
    
    private final Context context;
    

    // observer of configuration.zip; replaced whenever a new one is started
    private FileObserver fileObserver;
    
	ConfigurationFileHandler(final AppContainer owner, final Context context, String sendBrodcastAction)
    {
    	this.owner = owner;
    	if (context == null)
    	{
    		throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
    	}
        this.context = context;
        
        this.intent =  sendBrodcastAction == null ? null : new Intent(sendBrodcastAction);
    }
    
    private void refreshConfiguration()
    {
    	final long time = SystemClock.elapsedRealtime();
    	
		final SortedSet <Configuration2> current = new TreeSet<Configuration2>(new ConfigurationVersionComparator());
		
		final Configuration2 assetsConfiguration = Configuration2.loadFromAssets(context, "configuration.xml");
		final Configuration2 internalConfiguration = Configuration2.loadFromInternalFile(context);
		
		if(assetsConfiguration != null)
		{
			current.add(assetsConfiguration);
		}
		
		if(internalConfiguration != null)
		{
			current.add(internalConfiguration);
		}
		
		// The set is sorted by descending version, so the newest configuration comes first.
		for(final Configuration2 configuration : current)
		{
			try
			{
				if(owner.configuration == null || (owner.configuration.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O") < configuration.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O")))
				{
					owner.configuration = configuration;
					final Object[] logArgs = { Long.valueOf(configuration.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O")), configuration.source, Long.valueOf(
								(SystemClock.elapsedRealtime() - time)) };
					
					if(intent != null)
					{
						context.sendBroadcast(intent, "com.soldevo.locale.permission.INTERNAL");
					}
					
					/*
					 * Stops at the first configuration that was applied
					 * without error.
					 */
					break;
				}
			}
			catch(final Exception e)
			{
				ExceptionService.reportException(context, e, false);
			}
		}
	}

	@Override
	public final boolean handleMessage(final Message message)
	{
		final Object[] logArgs = { message };
		
		switch(message.what)
		{
			case 0:
			{	
				final CountDownLatch lock;
				lock = (CountDownLatch)message.obj;
				
				if(intent != null)
				{
					if(this.context.getFileStreamPath("configuration.zip").exists())
					{
						/*
						 *  configuration.zip exists, so watch it for changes.
						 */
						fileObserver = new ConfigurationFileAttribObserver(this, this.context.getFileStreamPath("configuration.zip").getPath());
						fileObserver.startWatching();
					}
					else
					{
						/*
						 *  Watch the files directory for the creation of configuration.zip.
						 */
						fileObserver = new ConfigurationFileCreateObserver(this, this.context.getFilesDir().getPath());
						fileObserver.startWatching();
					
						/*
						 *  The file may have been created before the observer started.
						 */
						if(this.context.getFileStreamPath("configuration.zip").exists())
						{
							owner.handler.sendEmptyMessage(1);
							fileObserver.stopWatching();
						}
					}
				}
				
				refreshConfiguration();
				
				lock.countDown();
			}
			break;
			
			case 1:
			{
				/*
				 * Once this event has occurred, attach an observer that triggers a different event on file deletion,
				 * or, when the file was deleted, one that waits for it to be created again.
				 */
				fileObserver = context.getFileStreamPath("configuration.zip").exists()
						? new ConfigurationFileDeleteObserver(this, context.getFileStreamPath("configuration.zip").getPath())
						: new ConfigurationFileCreateObserver(this, context.getFilesDir().getPath());
				fileObserver.startWatching();
				
				refreshConfiguration();
			}
			break;
			
			default:

			break;
		}
		return true;
	}
}
