package com.soldevo.locale;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import java.text.Collator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * {@link FilterQueryProvider} for resolving queries against the user's profile.
 * <p/>
 * This class is implemented so that {@link android.widget.AutoCompleteTextView} can request
 * emails that somewhat match the current filter text, and return them in a sorted manner.
 * <p/>
 * It determines what to return as follows:
 * <ol>
 * <li>Asks for a {@link android.database.Cursor} with all lookup keys of the user's profile</li>
 * <li>For each lookup key, gets a {@link android.database.Cursor} pointing to its email data, filtered by the constraint</li>
 * <li>Collects the email addresses into a set sorted by the locale's {@link java.text.Collator}</li>
 * <li>Places the sorted values into the returned {@link android.database.Cursor}</li>
 * </ol>
 * <p/>
 * This implementation is used only if the application has been granted the READ_PROFILE permission.
 */
final class EmailSuggestionQueryProvider implements FilterQueryProvider
{
    /**
     * Array of columns to include from the SQL query results
     */
    private static final String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA1,};

    /**
     * SQL string used to order the results of the query
     */
    private static final String SORT_ORDER = String.format("%s COLLATE LOCALIZED ASC", ContactsContract.CommonDataKinds.Email.DATA1);

    /**
     * {@link android.content.ContentResolver} used for making SQL queries
     */
    private final ContentResolver resolver;

    /**
     * @param resolver used to execute SQL queries
     */
    public EmailSuggestionQueryProvider(final ContentResolver resolver)
    {
        // Fails at construction rather than at the first query.
        if (resolver == null)
        {
            throw new IllegalArgumentException("resolver cannot be null");
        }

        this.resolver = resolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor runQuery(final CharSequence constraint)
    {
        final String continuousStringConstraint;

        // A null or empty constraint becomes null, so only the mimetype selection is passed to the
        // data query.
        if (TextUtils.isEmpty(constraint))
        {
            continuousStringConstraint = null;
        }
        else
        {
            continuousStringConstraint = constraint.toString();
        }

        /*
         * Retains email address results
         */
        final SortedSet<String> emailSetResult = new TreeSet<String>(Collator.getInstance());

        /*
         * A cursor where all Lookup URIs are contained
         */
        Cursor lookupUriCursor = null;
        try
        {
            /*
             * Retrieves all Lookup URIs for the user
             */
            lookupUriCursor = resolver.query(
                    ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                    null,
                    null,
                    null);
            if (null == lookupUriCursor)
            {
                return new MatrixCursor(PROJECTION);
            }

            /*
             * The dump is built but not used
             */
            DatabaseUtils.dumpCursorToString(lookupUriCursor);

            // Throws IllegalArgumentException if the lookup key column is missing.
            final int lookupKeyColumnIndex = lookupUriCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY);

            // Resets the cursor so the loop starts at the first row.
            lookupUriCursor.moveToPosition(-1);
            while (lookupUriCursor.moveToNext())
            {
                /*
                 * Build the query that will get the desired results from the provider
                 */

                final String where = (continuousStringConstraint == null ? String.format("%s = ?",
                        ContactsContract.Contacts.Data.MIMETYPE) : String.format("%s = ? AND %s LIKE ?",
                        ContactsContract.Contacts.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.DATA1));

                // The constraint is wrapped for a substring match, so "bob" becomes "%bob%".
                final String[] whereArgs = (continuousStringConstraint == null ? new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE} : new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        "%" + continuousStringConstraint + "%"});

                // Builds CONTENT_LOOKUP_URI/<lookup key>/data for the current profile row.
                final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        lookupUriCursor.getString(lookupKeyColumnIndex)),
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

                Cursor c = null;
                // The inner cursor is closed in its own finally block, so a failure on one lookup
                // key does not leave it open.
                try
                {
                    /*
                     * For the Lookup URI, get a Cursor with all its email addresses, filtered by any constraint
                     */

                    c = resolver.query(uri,
                            PROJECTION,
                            where,
                            whereArgs,
                            SORT_ORDER);
                    if (null == c)
                    {
                        continue;
                    }

                    DatabaseUtils.dumpCursorToString(c);

                    final int emailDataColumnIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1);

                    c.moveToPosition(-1);
                    while (c.moveToNext())
                    {
                        final String optionalResult = c.getString(emailDataColumnIndex);

                        // Null values are skipped because the Collator comparison in the TreeSet
                        // would fail on null.
                        if (optionalResult != null)
                        {
                            /*
                             * Retain any email address that matches the constraint
                             */
                            emailSetResult.add(optionalResult);
                        }
                    }
                }
                finally
                {
                    if (c != null)
                    {
                        c.close();
                    }
                }
            }
        }
        finally
        {
            if (lookupUriCursor != null)
            {
                lookupUriCursor.close();
            }
        }

        // Same projection as the query, so the adapter finds DATA1 for its text view and the "_id"
        // column that CursorAdapter requires.
        final MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);

        int i = 0;
        for (final String address : emailSetResult)
        {
            // Ids are row positions 0, 1, 2 and so on in sorted order, not the provider's data
            // ids.
            matrixCursor.addRow(new String[]{Integer.toString(i++), address,});
        }

        return matrixCursor;
    }
}
