/*
 * Sorts row views by the text of their text1 view, ignoring case, and falls back to text2 only
 * when the titles tie.
 */
package com.soldevo.locale;

import android.view.View;
import android.widget.TextView;

import java.util.Comparator;

/**
 * Orders the editor's component rows by title, then by blurb, ignoring case.
 */
/* package */final class ComponentOrderComparator implements Comparator<View>
{
    @Override
    public int compare(final View a, final View b)
    {
        final int result = text(a, R.id.text1).compareToIgnoreCase(text(b, R.id.text1));
        return 0 != result ? result : text(a, R.id.text2).compareToIgnoreCase(text(b, R.id.text2));
    }

    private static String text(final View row, final int id)
    {
        final CharSequence text = ((TextView) row.findViewById(id)).getText();
        // A view with no text counts as the empty string, so it sorts before any row with text.
        return null == text ? "" : text.toString();
    }
}
