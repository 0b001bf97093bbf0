package com.soldevo.locale;

import android.content.ContentValues;
import android.view.View;

/* package */ final class ListItemRemoveClickListener implements View.OnClickListener
{
    private ContentValues values;
    private EditSituationFragment fragment;

    /* package */ListItemRemoveClickListener(final EditSituationFragment fragment, final ContentValues values)
    {
        this.fragment = fragment;
        this.values = values;
    }

    @Override
    public final void onClick(final View v)
    {
        /*
         * A component that already has an ID is remembered for deletion; either way it is removed
         * from the modified components.
         */
        if (values.containsKey("_id"))
        {
            final Long id = values.getAsLong("_id");

            (new Object[1])[0] = id;

            // Rows already stored get their id queued, so the row can be deleted from the database
            // later.
            EditSituationFragment.getDeletedComponents(fragment).add(id);

            // Removal matches on ContentValues equality, i.e. equal contents.
            EditSituationFragment.getModifiedComponents(fragment).remove(values);
        }
        else
        {
            EditSituationFragment.getModifiedComponents(fragment).remove(values);
        }

        // Refreshes the list after either branch.
        fragment.onDataChanged();
    }
}
