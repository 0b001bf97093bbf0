/*
 * Asks the user to confirm restoring from a backup path stored in the arguments bundle. The
 * positive button starts a RestoreTask for that path. Each button press, and a cancel, is reported
 * through trackEventPair under a label for the action.
 */
package com.soldevo.locale;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a dialog asking to restore a backup file. Confirming starts the restoration.
 */
public final class RestoreHomeDialog extends TimedActivity implements DialogInterface.OnClickListener
{
	/**
	 * Path to the backup file. Data type is <code>String</code>.
	 */
	private static String ARG_PATH = RestoreHomeDialog.class.getName() + ".arg.STRING_PATH"; //$NON-NLS-1$

	/**
	 * Use this factory so the arguments carry the path that onCreateDialog and onClick read back.
	 */
	public static RestoreHomeDialog newInstance(final String path)
	{
		final Bundle args = new Bundle();
		args.putString(ARG_PATH, path);

		final RestoreHomeDialog fragment = new RestoreHomeDialog();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Builder builder = new Builder(getActivity());
		// The path is formatted into the message string resource.
		builder.setMessage(getString(R.string.home_dialog_restore_message,getArguments().getString(ARG_PATH)));
		builder.setTitle(R.string.home_dialog_restore_title);

		builder.setPositiveButton(R.string.home_dialog_restore_button_restore, this);
		// The cancel button is routed to onClick as well, so it is tracked there as the negative
		// button.
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}
	
	@Override
    public void onCancel(final DialogInterface dialog)
    {
    	// The event is tracked after the superclass handles the cancel.
    	super.onCancel(dialog);
    	
        trackEventPair("Home: Restore dialog", "Action", "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
    	String buttonName = "Button unknown"; //$NON-NLS-1$

    	// BUTTON1, BUTTON2 and BUTTON3 map to the positive, negative and neutral labels; any other
    	// value keeps the unknown label.
    	if(DialogInterface.BUTTON1 == which)
    	{
    		buttonName = "Button positive"; //$NON-NLS-1$
    	}
    	else if(DialogInterface.BUTTON2 == which)
    	{
    		buttonName = "Button negative"; //$NON-NLS-1$
    	}
    	else if(DialogInterface.BUTTON3 == which)
    	{
    		buttonName = "Button neutral"; //$NON-NLS-1$
    	}

        trackEventPair("Home: Restore dialog", "Action", buttonName); //$NON-NLS-1$ //$NON-NLS-2$

        // Only the positive button starts a restore, and it reads the path from the arguments
        // again.
        if(DialogInterface.BUTTON1 == which)
        {
    		final String filePath = getArguments().getString(ARG_PATH);
			new RestoreTask(this, filePath).execute();
        }
	}
}
