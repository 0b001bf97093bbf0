/*
 * Edits a situation's name. For an existing situation, a CursorLoader (id 0) reads the row and
 * shows its name; for a new situation the field can be prefilled from a template name. savedName
 * holds the name last read from the database and serves two purposes: it decides whether a reload
 * may overwrite the field, and whether saving needs an update. A row whose priority equals
 * Integer.MAX_VALUE is shown read-only. collectSaveOperations appends either two linked inserts or
 * one update to a list of ContentProviderOperations that are meant to be applied as a batch.
 */
package com.soldevo.locale;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

public final class EditSituationNameFragment extends ContentLoadingFragment implements ResultCallback {

    /**
     * The ARG keys are read only on first creation; the EXTRA keys carry state across re-creation.
     */
    private static final String ARG_SITUATION_ID = EditSituationNameFragment.class.getName() +
        ".arg.LONG_SITUATION_ID";
    private static final String ARG_TEMPLATE_NAME = EditSituationNameFragment.class.getName() +
        ".arg.STRING_TEMPLATE_NAME";
    private static final String EXTRA_SITUATION_ID = EditSituationNameFragment.class.getName() +
        ".extra.LONG_SITUATION_ID";
    private static final String EXTRA_DATABASE_NAME = EditSituationNameFragment.class.getName() +
        ".extra.STRING_DATABASE_NAME";
    /**
     * Null means a new situation, so saving inserts. It also becomes null when the loaded row
     * disappears, so a later save creates a new row.
     */
    private Long situationId;
    private EditText nameField;
    /**
     * Name as last read from the database; null until the first row is loaded, or after the row is
     * gone.
     */
    private String savedName = null;

    public static EditSituationNameFragment createForSituation(Long situationId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SITUATION_ID, situationId);
        EditSituationNameFragment fragment = new EditSituationNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The situation id is stored as null so the fragment treats this as a new situation; the
     * template name is applied only in the first onViewCreated.
     */
    public static EditSituationNameFragment createForTemplate(String name) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SITUATION_ID, null);
        args.putSerializable(ARG_TEMPLATE_NAME, name);
        EditSituationNameFragment fragment = new EditSituationNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_activity_edit_situation_name,
            container, false);
        // text2 is the editable name; text1 is only shown or hidden in reportResultWithData.
        nameField = (EditText) view.findViewById(R.id.text2);
        return view;

    }

    @Override
    public void reportResultWithData(Loader loader, Object object) {
        Cursor cursor = (Cursor) object;
        switch (loader.getId()) {
            case 0:
                // Content is revealed with animation only when the fragment is resumed.
                setContentShown(true, isResumed());
                if (cursor.moveToFirst()) {
                    // A row with this priority is locked: the field is disabled and not focusable,
                    // and text1 is shown.
                    if (Integer.MAX_VALUE == cursor.getLong(cursor.
                            getColumnIndexOrThrow("priority"))) {
                        savedName = cursor.getString(cursor.getColumnIndexOrThrow(
                                "name"));
                        nameField.setText(savedName);
                        getView().findViewById(R.id.text1).setVisibility(View.VISIBLE);
                        nameField.setEnabled(false);
                        nameField.setFocusable(false);
                        nameField.setFocusableInTouchMode(false);
                    } else {
                        String row = cursor.getString(cursor.getColumnIndexOrThrow(
                                "name"));
                        // The first load fills the field. A later reload with a changed name
                        // replaces the text only if the user has not edited it. Example: savedName
                        // "Home", field "Home", row "House" sets the field to "House"; if the
                        // field reads "Work", it is kept.
                        if (null == savedName) {
                            nameField.setText(row);
                        } else if (!savedName.equals(row)) {
                            if (savedName.equals(nameField.getText().toString()))
                                nameField.setText(row);
                        }
                        // Updated even when the field is kept, so collectSaveOperations compares
                        // against the latest stored name.
                        savedName = row;
                        getView().findViewById(R.id.text1).setVisibility(View.GONE);
                        nameField.setEnabled(true);
                        nameField.setFocusable(true);
                        nameField.setFocusableInTouchMode(true);
                    }
                } else {
                    // No row means the situation was deleted. Destroying the loader and clearing
                    // the id turns this into a new-situation editor, so a save inserts.
                    getLoaderManager().destroyLoader(loader.getId());
                    situationId = null;
                    savedName = null;
                    getView().findViewById(R.id.text1).setVisibility(View.GONE);
                    nameField.getText().clear();
                    setContentShown(true, false);
                }
                break;
            default:
                throw new IllegalArgumentException("Loader ID is unknown");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only an existing situation needs a load; the content stays hidden until the first
        // result.
        if (null != situationId) {
            setContentShown(false, false);
            getLoaderManager().initLoader(0, null, this);
        } else setContentShown(true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins on re-creation and also restores savedName, so the merge rule in
        // reportResultWithData keeps working.
        if (null == savedInstanceState) {
            situationId = (Long) getArguments().getSerializable(ARG_SITUATION_ID);
        } else {
            situationId = (Long) savedInstanceState.getSerializable(EXTRA_SITUATION_ID);
            savedName = savedInstanceState.getString(EXTRA_DATABASE_NAME);
        }
    }

    @Override
    public Loader createResult(int id, Bundle bundle) {
        // The appended id and the _id selection both restrict the query to a single row.
        Uri uri = ContentUris.withAppendedId(SituationUris.CONTENT_URI, situationId);
        return new CursorLoader(getActivity().getApplicationContext(),
            uri, new String[] {"_id", "name", "priority"},
            String.format("%s = ?", "_id"), new String[] {situationId.toString()},
            "priority ASC");
    }

    @Override
    public void reportResult(Loader loader) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On re-creation the field keeps the text the view restored, so the template name does not
        // overwrite user edits.
        if (null == savedInstanceState) {
            String name = getArguments().getString(ARG_TEMPLATE_NAME);
            if (null != name) nameField.setText(name);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_DATABASE_NAME, savedName);
        outState.putSerializable(EXTRA_SITUATION_ID, situationId);
    }

    /**
     * Appends to the given list and returns it. An empty field saves the field's hint text as the
     * name; for example, an empty field with hint "Situation" saves "Situation".
     */
    public ArrayList collectSaveOperations(ArrayList operations) {
        String name = nameField.getText().toString();
        String hint = nameField.getHint().toString();
        if (null == situationId) {
            String row = !TextUtils.isEmpty(name) ? name : hint;
            operations.add(ContentProviderOperation.newInsert(SituationUris.CONTENT_URI).
                withValue("name", row).
                withValue("enabled", true).build());
            // size - 1 is the index of the situation insert just added; the back reference fills
            // situation_id with that row's new id when the batch runs.
            int size = operations.size();
            operations.add(ContentProviderOperation.newInsert(SituationMetadataUris.CONTENT_URI).
                withValueBackReference("situation_id", size - 1).
                withValue("is_active", false).build());
        } else if (null == savedName ? !TextUtils.isEmpty(name) : !savedName.equals(name)) {
            // Reached when the name differs from the last loaded value, or when nothing was loaded
            // yet (savedName null) and the field holds a name.
            operations.add(ContentProviderOperation.newUpdate(ContentUris.
                withAppendedId(SituationUris.CONTENT_URI, situationId.longValue())).
                withValue("name", !TextUtils.isEmpty(name) ? name : hint).
                build());
        }
        return operations;
    }
}
