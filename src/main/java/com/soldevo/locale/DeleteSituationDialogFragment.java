/*
 * Confirms deletion of a situation and, on the positive button, removes it together with its
 * dependent rows. newInstance stores both the ID and the name, so the dialog can show the name
 * without querying the database. onClick queues three deletes: the components with that
 * situation_id, then the metadata rows with that situation_id, then the situation row itself. It
 * sends them to the content resolver as one batch under the provider's authority. Every button and
 * a cancel are logged as analytics events.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.soldevo.locale.storage.provider.LocaleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirm the deletion of a Situation.
 */
public final class DeleteSituationDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
{
    /**
     * Extra for the situation ID.
     */
    private static final String ARG_SITUATION_ID = DeleteSituationDialogFragment.class.getName() + ".extra.LONG_SITUATION_TO_DELETE_ID";

    /**
     * Extra for the situation name, used to prevent querying for the situation
     * when displaying the dialog.
     */
    private static final String ARG_SITUATION_NAME = DeleteSituationDialogFragment.class.getName() + ".extra.STRING_SITUATION_TO_DELETE_NAME";

    /**
     * Create a DeleteSituationDialogFragment.
     * 
     * @param situationId Situation ID of the situation to delete.
     * @param situationName Name of the situation to delete.
     * @return A new dialog fragment. Will not be {@code null}.
     */
    public static DeleteSituationDialogFragment newInstance(final long situationId, final String situationName)
    {
        final DeleteSituationDialogFragment result = new DeleteSituationDialogFragment();

        final Bundle args = new Bundle();
        args.putLong(ARG_SITUATION_ID, situationId);
        args.putString(ARG_SITUATION_NAME, situationName);
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // The name comes from the arguments, so showing the dialog needs no database lookup.
        b.setMessage(getString(R.string.home_dialog_delete_message, getArguments().getString(ARG_SITUATION_NAME)));
        b.setTitle(R.string.home_dialog_delete_title);
        b.setPositiveButton(R.string.home_dialog_delete_button_delete, this);
        b.setNegativeButton(android.R.string.cancel, this);
        b.setIcon(android.R.drawable.ic_dialog_alert);

        return b.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        trackEventPair("Home: Delete situation dialog", "Action", "Cancel");
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String action = "Button unknown";
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            action = "Button positive";
        }
        else if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            action = "Button negative";
        }
        else if (DialogInterface.BUTTON_NEUTRAL == which)
        {
            action = "Button neutral";
        }

        trackEventPair("Home: Delete situation dialog", "Action", action);

        // Only the positive button deletes anything; the negative button just logs the event.
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // Declared as List but created as ArrayList, because applyBatch needs an ArrayList and
            // the cast below relies on it.
            final List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            /*
             * Delete all Components that belong to the Situation.
             */
            {
                // The format call yields the selection "situation_id = ?", and the ID is passed as
                // a bound argument rather than concatenated into the SQL.
                final ContentProviderOperation.Builder deleteComponentBuilder = ContentProviderOperation.newDelete(ComponentColumns.componentsUri).withSelection(String.format("%s = ?", "situation_id"), new String[]
                { Long.toString(getArguments().getLong(ARG_SITUATION_ID)) });

                operations.add(deleteComponentBuilder.build());
            }

            /*
             * Delete the active Situation rows of the Situation.
             */
            {
                // Despite the builder's name, this is a delete. It uses the same situation_id
                // selection against the metadata URI.
                final ContentProviderOperation.Builder updateBuilder = ContentProviderOperation.newDelete(SituationMetadataUris.CONTENT_URI).withSelection(String.format("%s = ?", "situation_id"), new String[]
                { Long.toString(getArguments().getLong(ARG_SITUATION_ID)) });

                operations.add(updateBuilder.build());
            }

            /*
             * Finally, delete the Situation
             */
            {
                // The situation row is addressed by its ID URI. It is queued last because batch
                // operations apply in list order, so dependent rows go first.
                final ContentProviderOperation.Builder deleteSituationBuilder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(SituationUris.CONTENT_URI, getArguments().getLong(ARG_SITUATION_ID)));
                operations.add(deleteSituationBuilder.build());
            }

            /*
             * Finally, submit the changes as a batch
             */
            try
            {
                // The authority is taken from the provider's content URI, so the batch reaches the
                // same provider that owns all three URIs.
                getActivity().getContentResolver().applyBatch(LocaleProvider.CONTENT_URI.getAuthority().toString(), (ArrayList<ContentProviderOperation>) operations);
            }
            catch (final RemoteException e)
            {
                // Both checked failures are rethrown unchecked, so a failed delete surfaces as a
                // crash instead of being silently ignored.
                throw new RuntimeException(e);
            }
            catch (final OperationApplicationException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

}
