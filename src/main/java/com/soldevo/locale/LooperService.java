package com.soldevo.locale;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * A {@link Service} that hands each start {@link Intent} to a handler running on a background thread.
 */
public abstract class LooperService extends Service {

	private volatile Looper looper;
	
	private volatile ServiceHandler handler;
	
	/**
	 * Name of the background thread.
	 */
	private final String threadName;
	
	/**
	 * @param threadName Name of the background thread
	 */
	public LooperService(final String threadName) {
		super();
		
		this.threadName = threadName;
	}
	
	/**
	 * Processes an intent sent to this Service.
	 * 
	 * @param intent The intent the Service was started with
	 */
	protected abstract void handleIntent(final Intent intent);
	
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Android calls onCreate before any start request, so the looper and handler exist before
		// onStart uses them.
		looper = LocaleHelper.createHandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND).getLooper();
		handler = new ServiceHandler(this, looper);
	}
	
	@Override
	public void onDestroy() {
		// quit() discards messages still queued, so intents not yet handled are lost.
		looper.quit();
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		final Message msg = handler.obtainMessage();
		// The start ID goes with each intent, so the handler can tell which start request it is
		// processing.
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every start request goes through onStart, so it is queued on the background thread.
		onStart(intent, startId);
		
		/*
		 * Not restarted if the process is killed.
		 */
		return Service.START_NOT_STICKY;
	}

	/**
	 * Hands each message's intent to {@link #handleIntent(Intent)} on the background thread, then
	 * stops the service for that start ID.
	 */
	private static final class ServiceHandler extends android.os.Handler {
		private final LooperService service;

		ServiceHandler(final LooperService service, final Looper looper) {
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(final Message msg) {
			service.handleIntent((Intent) msg.obj);
			service.stopSelf(msg.arg1);
		}
	}
}
