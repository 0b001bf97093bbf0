/*
 * Builds and consumes two cursor loads for the situation editor fragment. Id 0 queries the
 * situation row's priority, and id 1 queries the components matching the fragment's situationId
 * and type. createResult builds each CursorLoader from fragment.situationId and fragment.type, so
 * both must be set before it is called. reportResultWithData reads the returned cursor and either
 * hides or shows the fragment (id 0) or rebuilds fragment.originalValues (id 1). Every delivered
 * result, whatever its id, ends with fragment.onDataChanged, so the fragment refreshes after each
 * load.
 */
package com.soldevo.locale;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Callback for loading the situation's priority and its components from the database.
 */
/* package */final class ConditionsCursorCallbacks implements ResultCallback
{
    /**
     * Fragment whose situationId, type, fragment manager and originalValues list this callback
     * reads and writes.
     */
    private EditSituationFragment fragment;

    /* package */ConditionsCursorCallbacks(EditSituationFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Id 0 loads the situation's priority; id 1 loads its components of fragment.type.
     * Any other id throws AssertionError. situationId must be non-null.
     */
    @SuppressWarnings("unused")
    @Override
    public final Loader createResult(final int id, final Bundle args)
    {
        final CursorLoader loader;

        switch (id)
        {
        case 0:
        {
            // The selection binds situationId as a string argument; e.g. situationId 42 gives "_id
            // = ?" with the argument array ["42"].
            loader = new CursorLoader(fragment.getActivity().getApplicationContext(),
                    SituationUris.CONTENT_URI, new String[] {
                        "priority"
                    }, String.format("%s = ?", "_id"), new String[] {
                        fragment.situationId.toString()
                    }, null);

            break;
        }
        case 1:
        {
            // The two arguments bind in order, situation_id then type; e.g. situationId 42 and
            // type 1 give "situation_id = ? AND type = ?" with ["42", "1"]. The projection
            // includes every column that reportResultWithData reads back.
            loader = new CursorLoader(fragment.getActivity().getApplicationContext(),
                    ComponentColumns.componentsUri, new String[] {
                            "_id", "situation_id",
                            "activity_class", "package",
                            "type", "blurb",
                            "serialized_bundle"

                    }, String.format("%s = ? AND %s = ?", "situation_id",
                            "type"), new String[] {
                            fragment.situationId.toString(), Integer.toString(fragment.type)
                    }, null);

            break;
        }
        default:
        {
            // Any id other than 0 or 1 ends here, so createResult never returns null.
            throw new AssertionError("Fell through switch statement");
        }
        }

        return loader;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void reportResultWithData(final Loader loader, final Object result)
    {
        // Both ids above are served by a CursorLoader, whose result is a Cursor.
        final Cursor cursor = (Cursor)result;

        switch (loader.getId())
        {
        case 0:
        {
            // The fragment is notified before the cursor is read, even when the cursor has no
            // rows.
            fragment.onSituationLoaded();

            // Hide this editor for a situation with the maximum priority, else show it
            if (cursor.moveToFirst())
            {
                // Reached only when a row exists; an empty cursor runs neither hide nor show and
                // leaves the fragment's visibility unchanged.
                final long initSitPriority = cursor.getLong(cursor
                        .getColumnIndexOrThrow("priority"));

                // The priority is read as a long and compared with Integer.MAX_VALUE widened to
                // long, so only that exact value hides the fragment; e.g. 2147483647 hides it and
                // 2147483646 shows it.
                if (Integer.MAX_VALUE == initSitPriority)
                {
                    // commitAllowingStateLoss lets the transaction commit even after the activity
                    // state has been saved, accepting that the change may be lost if that state is
                    // restored.
                    fragment.getFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                }
                else
                {
                    fragment.getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                }
            }

            break;
        }
        case 1:
        {
            fragment.onComponentsLoaded();

            // The list is cleared before the loop so a reload replaces it instead of appending
            // duplicates; an empty cursor leaves it empty.
            fragment.originalValues.clear();

            if (cursor.moveToFirst())
            {
                // Column indexes are looked up once, outside the loop; getColumnIndexOrThrow
                // throws IllegalArgumentException if a column is absent from the projection.
                final int activityColumn = cursor
                        .getColumnIndexOrThrow("activity_class");
                final int packageColumn = cursor
                        .getColumnIndexOrThrow("package");
                final int blurbColumn = cursor.getColumnIndexOrThrow("blurb");
                final int idColumn = cursor.getColumnIndexOrThrow("_id");
                final int typeColumn = cursor.getColumnIndexOrThrow("type");
                final int serializedColumn = cursor
                        .getColumnIndexOrThrow("serialized_bundle");

                do
                {
                    // One ContentValues per row, with an initial capacity of six for the six
                    // columns copied; situation_id is not copied.
                    final ContentValues values = new ContentValues(6);
                    values.put("activity_class", cursor.getString(activityColumn));

                    values.put("package", cursor.getString(packageColumn));

                    // Keeping _id marks the entry as an already stored component, which
                    // ListItemRemoveClickListener checks with containsKey("_id").
                    values.put("_id", cursor.getLong(idColumn));

                    values.put("blurb", cursor.getString(blurbColumn));

                    values.put("type", cursor.getInt(typeColumn));

                    // The serialized bundle is copied as raw bytes and is not parsed here.
                    values.put("serialized_bundle", cursor.getBlob(serializedColumn));

                    fragment.originalValues.add(values);
                }
                while (cursor.moveToNext());
            }

            break;
        }
        }

        // Runs after the switch for every loader id, including ids that match no case.
        fragment.onDataChanged();
    }

    @Override
    public final void reportResult(final Loader loader)
    {
        /*
         * Nothing to do
         */
    }
}
