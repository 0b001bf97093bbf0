package com.soldevo.locale;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.FilterQueryProvider;

/**
 * A {@link SimpleCursorAdapter} created without a cursor; the cursor arrives later through
 * {@link #swapCursor(Cursor)} or {@link #changeCursor(Cursor)}.
 */
public class CursorListAdapter extends SimpleCursorAdapter
{
    private final String[] from;

    public CursorListAdapter(final Context context, final int layout, final String[] from, final int[] to)
    {
        super(context, layout, null, from, to, 0);
        this.from = from;
    }

    /**
     * Makes a row read as the text of its first bound column, so an auto-complete field fills in
     * that text when a suggestion is picked.
     */
    public final void initialize()
    {
        setCursorToStringConverter(new CursorToStringConverter()
        {
            @Override
            public CharSequence convertToString(final Cursor cursor)
            {
                return cursor.getString(cursor.getColumnIndexOrThrow(from[0]));
            }
        });
    }

    /**
     * Same as {@link #initialize()}.
     */
    public final void prepare()
    {
        initialize();
    }

    /**
     * Same as {@link #setFilterQueryProvider(FilterQueryProvider)}.
     */
    public final void setQueryProvider(final FilterQueryProvider provider)
    {
        setFilterQueryProvider(provider);
    }

    /**
     * Binds the cursor's row to the view; subclasses may bind it their own way.
     */
    public void bindView(final View view, final Cursor cursor)
    {
        super.bindView(view, mContext, cursor);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor)
    {
        bindView(view, cursor);
    }
}
