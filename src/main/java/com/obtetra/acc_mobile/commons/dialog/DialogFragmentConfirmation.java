/*
 * Builds a plain confirmation dialog with a title, a message and one or two buttons, and forwards
 * button clicks to listeners. A caller sets the text and listeners through one of the setContent
 * overloads before the dialog is created, and onCreateDialog reads those fields. Each configure
 * helper gives its button a title and handler when a listener is present, or an empty label and no
 * handler otherwise.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;

/**
 * Implementation of the generic dialog that asks the user to respond to the dialog
 */
public class DialogFragmentConfirmation extends DialogFragmentBase<Void> {

    public static final String TAG = "DIALOG_FRAGMENT_CONFIRMATION";


    private String mContent;

    private String mPosButtonTitle;

    private String mNegButtonTitle;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the instance across configuration changes, so the fields from setContent are still
        // set when the dialog is rebuilt.
        setRetainInstance(true);

        // Get a new instance of AlertDialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Begin constructing the dialog
        alertDialogBuilder.setTitle(mTitle)
                .setMessage(mContent);

        configurePosButton(alertDialogBuilder, mPosButtonTitle, mPositiveListener);
        configureNegButton(alertDialogBuilder, mNegButtonTitle, mNegativeListener);

        return alertDialogBuilder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, after which getButton can find the negative button.
        super.onStart();
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                                         .setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    public void setContent(String content, String posTitle, AsyncResponseDialog.PositiveListener posListener) {
        mContent = content;
        mPosButtonTitle = posTitle;
        mPositiveListener = posListener;

        // The one-button form resets the negative side, so values from an earlier two-button
        // setContent call do not carry over.
        mNegButtonTitle = "";
        mNegativeListener = null;
    }

    public void setContent(String content, String posTitle, AsyncResponseDialog.PositiveListener posListener,
                           String negTitle, AsyncResponseDialog.NegativeListener negListener) {
        mContent = content;
        mPosButtonTitle = posTitle;
        mPositiveListener = posListener;

        mNegButtonTitle = negTitle;
        mNegativeListener = negListener;
    }

    private void configurePosButton(AlertDialog.Builder dialogBuilder, String buttonTitle, AsyncResponseDialog.PositiveListener listener) {
        if(listener != null) {
            dialogBuilder.setPositiveButton(buttonTitle, (dialog, whichButton) -> {
                // The positive listener always receives null.
                listener.onPositiveResponse(null);
            });
        } else {
            // Without a listener, the button gets an empty label and no click handler.
            dialogBuilder.setPositiveButton("", null);
        }
    }

    private void configureNegButton(AlertDialog.Builder dialogBuilder, String buttonTitle, AsyncResponseDialog.NegativeListener listener) {
        if(listener != null) {
            dialogBuilder.setNegativeButton(buttonTitle, (dialog, whichButton) -> {
                // The negative listener receives a new Error instance rather than null.
                listener.onNegativeResponse(new Error());
            });
        } else {
            dialogBuilder.setNegativeButton("", null);
        }
    }
}
