package com.soldevo.locale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Extends {@link ProgressDialog} so that the screen will stay on while the
 * dialog is shown.
 */
public final class KeepScreenOnProgressDialog extends ProgressDialog
{

    public KeepScreenOnProgressDialog(final Context context)
    {
        super(context);
    }

    @Override
    public void onStart(){
        // super.onStart runs first so the dialog's button views exist before they are read.
        super.onStart();
        final Button button= this.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The screen stays on while this view is visible, which ties it to the dialog being shown.
        button.setKeepScreenOn(true);
    }
}
