package com.soldevo.locale;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener for re-focusing on the associated view when the user presses the left D-pad arrow.
 */
/* package */final class LeftArrowKeyListener implements View.OnKeyListener
{
    private View view;

    /* package */LeftArrowKeyListener(final View view)
    {
        this.view = view;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event)
    {
        // Both down and up of DPAD_LEFT are consumed. Other keys return false and pass through.
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
        {
            view.requestFocus();
            return true;
        }

        return false;
    }
}
