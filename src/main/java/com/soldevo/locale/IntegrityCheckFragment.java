package com.soldevo.locale;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Checks if the app has been modified
 */
public final class IntegrityCheckFragment extends Fragment
{
	/*
	 * Fragment Life Cycle
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Each run starts a new task. u() cancels it and drops the reference.
		checkTask = new IntegrityCheckTask(this);
		checkTask.execute(new Void[0]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (null != checkTask)
		{
			// cancel(true) allows the background thread to be interrupted.
			checkTask.cancel(true);
			checkTask = null;
		}
	}
	
	
	private AsyncTask checkTask = null;

}
