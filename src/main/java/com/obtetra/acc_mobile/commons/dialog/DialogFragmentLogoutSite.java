/*
 * Builds a yes/no dialog whose message and Yes action come from setContent, which must run before
 * the dialog is created. The Yes handler is attached on show so the dialog stays up; the caller
 * then uses showLoadingState to lock it while the logout runs and dismisses it itself.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;

/**
 * Asks to confirm a site logout. Yes calls the logout click listener and leaves the dialog open;
 * the caller shows the loading state and dismisses it when the logout ends.
 */
public class DialogFragmentLogoutSite extends DialogFragmentBase<Void> {

    /**
     * Message text, read once in onCreateDialog.
     */
    private String mContent;

    /**
     * Runs on Yes with the button view as its argument.
     */
    private View.OnClickListener mLogoutClickListener;

    private ProgressBar mProgressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Message and listener live only in fields; retaining the instance keeps them.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Hidden until showLoadingState.
        mProgressBar = new ProgressBar(builder.getContext());
        mProgressBar.setVisibility(View.GONE);

        // The progress bar is the dialog's custom view, so it sits below the message.
        final AlertDialog dialog = builder.setMessage(mContent)
                .setView(mProgressBar)
                .setPositiveButton(R.string.dialog_response_yes, null)
                .setNegativeButton(R.string.dialog_response_no, null)
                .create();

        // The buttons exist only once the dialog is shown. Setting the click listener here keeps
        // Yes from closing the dialog.
        dialog.setOnShowListener(dialog1 ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(mLogoutClickListener));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    public void setContent(String content, View.OnClickListener logoutClickListener) {
        mContent = content;
        mLogoutClickListener = logoutClickListener;
    }

    /**
     * Both buttons are disabled so the logout cannot be repeated or cancelled, and the progress bar
     * shows under the message.
     */
    public void showLoadingState() {
        // Needs a shown dialog; before then getDialog or its buttons return null.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
