/*
 * Collects the user's email address for support. On start, loader id 0 reads a stored address from
 * the main preferences file and fills the empty input with it. saveEmail applies a loose format
 * check, then either sets an error on the input or stores the address and requests a backup of
 * that file. On Ice Cream Sandwich or later, when READ_PROFILE is granted, the input gets
 * autocomplete suggestions from EmailSuggestionQueryProvider. While an error is showing, each text
 * change reruns saveEmail so the error clears as soon as the text passes.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

/**
 * UI Fragment for getting email from the user to support them.
 */
public final class SupportEmailFragment extends TrackedFragment implements TextWatcher, ResultCallback
{
    /**
     * Text input for the user's email address. Non-null after
     * {@link #onViewCreated(android.view.View, android.os.Bundle)}.
     */
    private AutoCompleteTextView emailInput = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // The view is attached to the container by the fragment manager, not by inflate, so
        // attachToRoot is false.
        return inflater.inflate(R.layout.fragment_activity_support_email, container, false);
    }

    @Override
    public final Loader createResult(final int id, final Bundle args)
    {
        switch (id)
        {
            case 0:
                // This reads one string key from the main preferences file with an empty-string
                // default. saveEmail writes to the same file and key.
                return new PreferenceValueLoader(getActivity(), "com.soldevo.locale.preferences.main", "rnoooP5So34nBmcPOwfYvSIhoqEZOe", "");
            default:
            {
                throw new AssertionError();
            }
        }
    }

    /**
     * Saves whatever is currently in the text input to the SharedPreferences, if it is a valid email.
     * <p/>
     * If the fragment does not have a valid email address, then it sets the error of the {@link
     * android.widget.EditText}.
     *
     * @return the saved email address, or null if it does not have a valid email
     */
    public final String saveEmail()
    {
        // emailInput is set in onViewCreated, so this must not be called before the view exists.
        final String optionalValidEmail = emailInput.getText().toString();

        // The check only requires an "@" and a "." anywhere in the text. "a.b@c" passes, while
        // "user@host" fails.
        if (optionalValidEmail.contains("@") && optionalValidEmail.contains("."))
        {
            // Clearing the error stops onTextChanged from calling saveEmail on later keystrokes.
            emailInput.setError(null);

            final Context applicationContext = getActivity().getApplicationContext();
            final SharedPreferences.Editor editor = LocaleHelper.getPreferences(applicationContext, "com.soldevo.locale.preferences.main").edit();

            /*
             * Verify that the key belongs to the preferences file
             */
            if ("com.soldevo.locale.preferences.main".equals("com.soldevo.locale.preferences.main"))
            {
                if (!"rnoooP5So34nBmcPOwfYvSIhoqEZOe".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe"))
                {
                    throw new IllegalArgumentException(String.format("unrecognized key %s for file %s",
                            "rnoooP5So34nBmcPOwfYvSIhoqEZOe", "com.soldevo.locale.preferences.main"));
                }
            }
            else if ("com.soldevo.locale.preferences.installation".equals("com.soldevo.locale.preferences.main")
                    && !"DfDsc78DWngfECV1xUkYGoNqptxY2C".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe")
                    && !"RSRGhtS1RtZ2Hk1RgBLcTlqYv7X4K7".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe")
                    && !"kp3KpuxrZUZ9xHnqZuNLPiWdSljIDy".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe")
                    && !"4XHk7IS1Gq3TbtrdGakbyOeiSewRLt".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe")
                    && !"St0ZUwaHYDx0bLvgk8H4pA78Ky5wNW".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe")
                    && !"VtS6PWusLHXTifQLsebrxZkl1t0npY".equals("rnoooP5So34nBmcPOwfYvSIhoqEZOe"))
            {
                throw new IllegalArgumentException(String.format("unrecognized key %s for file %s",
                        "rnoooP5So34nBmcPOwfYvSIhoqEZOe", "com.soldevo.locale.preferences.main"));
            }

            // The address is stored under the same key that the id 0 loader reads.
            editor.putString("rnoooP5So34nBmcPOwfYvSIhoqEZOe", optionalValidEmail);
            LocaleHelper.applyEditor(editor);
            // A backup of the preferences file is requested after each successful save.
            LocaleHelper.requestBackup(applicationContext, "com.soldevo.locale.preferences.main");
        }
        else
        {
            // Setting the error makes onTextChanged call saveEmail again on each change until the
            // text passes.
            emailInput.setError(getString(R.string.support_email_error));
            return null;
        }

        return optionalValidEmail;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        emailInput = (AutoCompleteTextView) view.findViewById(R.id.edit_text);
        emailInput.addTextChangedListener(SupportEmailFragment.this);

        // Suggestions are wired up only when both the version check and the READ_PROFILE
        // permission check pass. Otherwise the input stays a plain text field.
        if (PluginUtils.isIceCreamSandwichOrLater() && getActivity().getPackageManager().checkPermission("android.permission.READ_PROFILE", getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED)
        {
            /*
             * Try and get email for auto-complete on ICS
             */
            final CursorListAdapter cursorListAdapter = new CursorListAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{ContactsContract.CommonDataKinds.Email.DATA1}, new int[]{android.R.id.text1});
            // prepare is called on the adapter before the query provider is attached and before
            // the adapter is set on the input.
            cursorListAdapter.prepare();
            cursorListAdapter.setQueryProvider(new EmailSuggestionQueryProvider(getActivity().getContentResolver()));
            emailInput.setAdapter(cursorListAdapter);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 matches the only id that createResult and the report methods accept.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void reportResult(final Loader loader)
    {
        switch (loader.getId())
        {
            case 0:
                return;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public final void reportResultWithData(final Loader loader, final Object result)
    {
        final String email = (String) result;

        switch (loader.getId())
        {
            case 0:
                // The stored address fills the field only while it is still empty, so text the
                // user has typed is not overwritten. An empty stored value is ignored.
                if (0 == emailInput.getText().length() && !TextUtils.isEmpty(email))
                {
                    emailInput.setText(email);
                }
                return;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
        /* pass */
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        /*
         * Clear errors from the EditText on-the-fly, because it's a pain to have to keep resubmitting
         */
        if (emailInput.getError() != null)
        {
            // Valid text clears the error and saves the address. Invalid text sets the error
            // again, so it tracks the input live.
            saveEmail();
        }
    }

    @Override
    public final void afterTextChanged(final Editable s)
    {
        /*
         * Does not use this method. onTextChanged is better.
         */
    }
}
