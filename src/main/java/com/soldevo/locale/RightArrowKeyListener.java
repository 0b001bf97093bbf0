package com.soldevo.locale;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Listener for moving focus to the associated image when the user presses the right D-pad arrow.
 */
/* package */final class RightArrowKeyListener implements View.OnKeyListener
{
    private ImageView imageView;

    /* package */RightArrowKeyListener(final ImageView imageView)
    {
        this.imageView = imageView;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event)
    {
        // The key action is not checked, so both down and up of DPAD_RIGHT are consumed. Other
        // keys return false and keep default handling.
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
        {
            imageView.requestFocus();
            return true;
        }

        return false;
    }
}
