package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.soldevo.locale.ui.activities.DialogActivity;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks whether the app's package has been modified.
 */
/* package */ final class IntegrityCheckTask extends AsyncTask<Void, Void, Boolean>
{
	/*
	 * Member Variables
	 */
	
	private IntegrityCheckFragment fragment;
	private Context context;
	
	/**
	 * @param fragment The Fragment that manages the check.
	 */
	/* package */ IntegrityCheckTask(final IntegrityCheckFragment fragment)
	{
		this.fragment = fragment;
		// Keeps the application context, so the background work does not hold the activity.
		this.context = fragment.getActivity().getApplicationContext();
	}
	
	private Boolean isAppModified()
	{
		final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
		
		// Without the stored value the check is skipped, and the app counts as unmodified.
		if (config.hasInteger("EpfmWrwPnUIcKC4cAd55JK9gn"))
		{
			try
			{
				final ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
				
				final String entryName = HashUtils.decode("pynffrf.qrk");
				
				// A missing entry also counts as unmodified.
				final ZipEntry zipEntry = zipFile.getEntry(entryName);
				
				if (null != zipEntry)
				{
					// The entry's CRC is compared with the stored integer, widened to long.
					long crc = zipEntry.getCrc();
					
					if (crc == config.getInteger("EpfmWrwPnUIcKC4cAd55JK9gn"))
					{
						return false;
					}
					
					return true;
				}
			}
			catch (IOException e)
			{
				/* An unreadable package counts as unmodified */
			}
		}
		
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Boolean doInBackground(final Void... voids)
	{
		return isAppModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostExecute(final Boolean result)
	{
		// The dialog is shown only for a detected modification on a non-debug build. The activity
		// is then finished.
		if (fragment.isAdded() && result && !PluginUtils.isDebugBuild(fragment.getActivity()))
		{
			/*
			 * The app was modified: show the unlicensed dialog and close the activity.
			 */
			final Intent intent = new Intent(fragment.getActivity(), DialogActivity.class).putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName());
			fragment.getActivity().startActivity(intent);
			fragment.getActivity().finish();
		}
	}

}
