package com.soldevo.locale;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * UI for composing any comments or questions for the e-mail body.
 */
public final class SupportMessageFragment extends TrackedFragment implements TextWatcher {

    /**
     * The {@link EditText} containing the message.
     */
    private EditText messageField = null;

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_support_compose, parent, false);
    }

    /**
     * Display an error if the message field is empty.
     *
     * @return The message, or null if it is empty.
     */
    public final String validateMessage() {
        // TextUtils.isEmpty checks length only, so whitespace-only text passes as a message.
        final String message = messageField.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            messageField.setError(null);
            return message;
        }
        // The error stays on the field, and onTextChanged keeps revalidating until the text is
        // non-empty.
        messageField.setError(getString(R.string.support_message_error));
        return null;
    }

    /**
     * Initializes the message field.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageField = (EditText) view.findViewById(R.id.message);
        // The initial error doubles as a hint. Because it is non-null, the first edit triggers
        // validation, which clears or replaces it.
        messageField.setError(getString(R.string.support_message_more_help));
        messageField.addTextChangedListener(this);
    }

    /**
     * No-Op. Required implementation of {@link TextWatcher}.
     */
    @Override
    public final void afterTextChanged(final Editable s) {
    }

    /**
     * No-Op. Required implementation of {@link TextWatcher}.
     */
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Once the error is cleared, typing stops revalidating until validateMessage is called
        // again and finds the text empty.
        if (messageField.getError() != null) {
            // Validate continuously while an error is shown.
            validateMessage();
        }
    }
}
