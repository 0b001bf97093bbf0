package com.soldevo.locale;

import android.content.ContentValues;
import android.view.View;

import java.util.ArrayList;

/**
 * A long press on the add button does what a press does.
 */
/* package */final class SaveLongClickListener implements View.OnLongClickListener
{
    private final SaveClickListener listener;

    /* package */SaveLongClickListener(final EditSituationFragment fragment, final ArrayList<ContentValues> components)
    {
        listener = new SaveClickListener(fragment, components);
    }

    @Override
    public boolean onLongClick(final View v)
    {
        listener.onClick(v);
        return true;
    }
}
