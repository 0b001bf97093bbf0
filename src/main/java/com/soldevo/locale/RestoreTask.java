/*
 * Restores situations in the background from a gzip-compressed backup file. The file is opened and
 * decompressed, the stream is handed to SituationBackup.restoreBackup, and an update is then sent
 * through SituationService. A boolean preference is set to true before the attempt and back to
 * false on any exception. The only visible result is a toast shown on failure.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.soldevo.locale.service.SituationService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

final class RestoreTask extends AsyncTask<Void, Void, Boolean>
{
	private RestoreHomeDialog dialog;
	private final Context context;
	private String filePath;
	
	RestoreTask(RestoreHomeDialog dialog, String path)
	{
		context = dialog.getActivity().getApplicationContext();
		this.dialog = dialog;
		filePath = path;
	}
	
	private Boolean restoreBackup()
	{
		InputStream inputStream = null;
		
		try
		{
			// The flag is set before the file is opened, so it is already true while the restore
			// runs.
			LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", "wlVCnKrT1qO6vytuM4hVStTnx", true); //$NON-NLS-1$ //$NON-NLS-2$
			inputStream = new FileInputStream(filePath);
			// The variable is rewrapped in place, so the finally block closes the outermost
			// stream, and closing it also closes the file stream under it.
			inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
			
			SituationBackup.restoreBackup(context, inputStream);
			
			SituationService.sendUpdateBroadcast(context, null, false);
			
			return Boolean.TRUE;
		}
		catch(final Exception e)
		{
			LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", "wlVCnKrT1qO6vytuM4hVStTnx", false); //$NON-NLS-1$ //$NON-NLS-2$
			
			return Boolean.FALSE;
		}
		finally
		{
			if(null != inputStream)
			{
				try
				{
					inputStream.close();
				}
				catch(final IOException e)
				{
					// Failures while closing are ignored
				}
			}
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		return restoreBackup();
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		// The result is always TRUE or FALSE from restoreBackup, so unboxing it here cannot meet
		// null.
		if(!success)
		{
			Toast.makeText(context, context.getString(R.string.home_dialog_restore_toast_failed), Toast.LENGTH_LONG).show();
		}
	}
}
