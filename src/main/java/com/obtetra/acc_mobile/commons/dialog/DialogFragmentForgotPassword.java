/*
 * Shows a dialog where the user enters an email to reset a password, and exposes methods that move
 * it between input, loading, success and failure states. A caller supplies listeners through
 * setListeners before the dialog is created, because onCreateDialog reads the negative and editor
 * listeners at that point. The positive click listener is read only later, when the dialog is
 * shown, and attached directly to the button. A text watcher recolours the positive button as the
 * field empties or fills, and clears any error.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class DialogFragmentForgotPassword extends AppCompatDialogFragment {

    public static final String TAG = "DialogFragmentForgotPassword";


    @BindView(R.id.dialog_forgot_password_inputlayout)
    TextInputLayout mEmailInputLayout;
    @BindView(R.id.dialog_forgot_password_edittext)
    TextInputEditText mEmailEditText;
    @BindView(R.id.dialog_forgot_password_content)
    TextView mContent;
    @BindView(R.id.dialog_forgot_password_loading_state)
    LinearLayout mLoadingState;

    @BindView(R.id.action_container)
    FrameLayout mActionContainer;

    private String mTitle;


    private DialogInterface.OnClickListener mNegativeClickListener;

    private View.OnClickListener mPositiveClickListener;

    private TextView.OnEditorActionListener mEditActionListener;

    /**
     * Dialog implementation that lets the user enter an email to reset a forgotten password
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retains the instance across configuration changes, so the listeners from setListeners
        // survive a rebuild.
        setRetainInstance(true);

        // Get a new instance of AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_forgot_password, null);


        mTitle = getString(R.string.dialog_forgot_password_title);

        // The positive button starts with a null handler here, and configureOnShowListener
        // attaches the caller's listener later. The negative listener is read now, so setListeners
        // must already have run.
        AlertDialog dialog = builder.setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_forgot_password_send_email), null)
                .setNegativeButton("Cancel", mNegativeClickListener)
                .create();

        ButterKnife.bind(this, dialogView);

        // The focus listener is attached before the requestFocus call below, so that request
        // already triggers it and raises the keyboard as soon as the dialog opens.
        mEmailEditText.setOnFocusChangeListener(configureOnFocusChangeListener(dialog));
        mEmailEditText.addTextChangedListener(configrueTextWatcher());
        mEmailEditText.setOnEditorActionListener(mEditActionListener);


        mEmailEditText.requestFocus();

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(configureOnShowListener());

        dialog.setTitle(mTitle);


        return dialog;
    }

    public void setListeners(View.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener,
                             TextView.OnEditorActionListener editorActionListener) {
        mPositiveClickListener = positiveClickListener;
        mNegativeClickListener = negativeClickListener;
        mEditActionListener = editorActionListener;
    }

    /**
     * Valid only after onCreateDialog has bound the views; before that, mEmailEditText is null.
     */
    public String getEmail() {
        return mEmailEditText.getText().toString();
    }

    public void showError(String errorMessage) {
        mEmailInputLayout.setError(errorMessage);
    }

    /**
     * Greys out and disables the positive button while a request runs. INVISIBLE hides the input
     * layout but keeps its space in the layout.
     */
    public void showLoadingState() {
        Button posButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.secondary_text_color));
        posButton.setEnabled(false);

        mEmailInputLayout.setVisibility(View.INVISIBLE);
        mLoadingState.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the final state: the action container is removed and the negative button hidden.
     * The positive button is re-enabled as an OK button whose own click listener dismisses the
     * dialog, replacing the caller's listener set in the show listener.
     */
    public void showResetSuccess() {
        ((AlertDialog)getDialog()).setTitle(getString(R.string.dialog_forgot_password_title_reset_success));
        mContent.setText(getString(R.string.dialog_forgot_password_content_reset_success));
        mActionContainer.setVisibility(View.GONE);

        Button posButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setEnabled(true);
        posButton.setText(getString(R.string.dialog_response_ok));
        posButton.setTextColor(getResources().getColor(R.color.obtetra_blue));
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragmentForgotPassword.this.dismiss();
            }
        });

        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Returns from the loading state to input: the positive button is re-enabled and relabelled to
     * resend, the field reappears with an error message, and focus moves back to it.
     */
    public void showResetFail() {
        Button posButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setTextColor(getResources().getColor(R.color.obtetra_blue));
        posButton.setText(getString(R.string.dialog_forgot_password_resend_email));
        posButton.setEnabled(true);

        mEmailInputLayout.setVisibility(View.VISIBLE);
        mLoadingState.setVisibility(View.INVISIBLE);

        mEmailInputLayout.setError(getString(R.string.dialog_forgot_password_edit_text_error_reset_fail));
        mEmailEditText.requestFocus();
    }

    /**
     * Shows the keyboard each time the field gains focus. The work is posted to the field's
     * message queue, so it runs after the current focus change has finished.
     */
    private View.OnFocusChangeListener configureOnFocusChangeListener(final AlertDialog dialog) {
        return (view, hasFocus) -> {
            if (hasFocus) {
                // Show the keyboard
                mEmailEditText.post(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
                });
            }
        };
    }

    private TextWatcher configrueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the colour changes: an empty field greys the positive button, any text
                // turns it blue, and the button stays enabled either way. Typing also clears a
                // shown error.
                if(s.length() == 0) {
                    updateButtonTextColor(DialogInterface.BUTTON_POSITIVE, R.color.secondary_text_color);
                } else {
                    updateButtonTextColor(DialogInterface.BUTTON_POSITIVE, R.color.obtetra_blue);
                }
                clearError();

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void showKeyboard(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * setErrorEnabled(false) turns off the layout's error area as well as removing its text.
     */
    public void clearError() {
        mEmailInputLayout.setError(null);
        mEmailInputLayout.setErrorEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button starts grey, matching the colour the text watcher uses for an empty
        // field.
        updateButtonTextColor(DialogInterface.BUTTON_NEGATIVE, R.color.obtetra_blue);
        updateButtonTextColor(DialogInterface.BUTTON_POSITIVE, R.color.secondary_text_color);
    }

    public DialogInterface.OnShowListener configureOnShowListener() {
        return (dialog) -> {
            // Set the positive button click handler here so it does not automatically dismiss the dialog.
            Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);

            // mPositiveClickListener is read at show time, so it must be set before the dialog is
            // shown.
            b.setOnClickListener(mPositiveClickListener);
        };
    }

    /**
     * Requires the dialog to exist; getButton returns null until the dialog has been shown.
     */
    private void updateButtonTextColor(int buttonId, int colorId) {
        ((AlertDialog)getDialog()).getButton(buttonId)
                .setTextColor(getResources().getColor(colorId));
    }

}
