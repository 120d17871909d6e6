/*
 * Builds a fixed-message yes/no dialog whose Yes action is the positive listener passed to
 * setContent. That handler is attached on show, so the dialog stays up after Yes; the caller then
 * locks it with showLoadingState and dismisses it when done. No simply closes it.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;

/**
 * Asks to confirm the removal of an address. Yes calls the positive listener and leaves the dialog
 * open; the caller shows the loading state and dismisses it when the removal ends.
 */
public class DialogFragmentRemoveGateway extends DialogFragmentBase<Void> {

    private ProgressBar mProgressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener lives only in a field; retaining the instance keeps it.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Hidden until showLoadingState.
        mProgressBar = new ProgressBar(builder.getContext());
        mProgressBar.setVisibility(View.GONE);

        // The progress bar is the dialog's custom view, so it sits below the message.
        final AlertDialog dialog = builder.setMessage(R.string.dialog_settings_remove_gateway_message)
                .setView(mProgressBar)
                .setPositiveButton(R.string.dialog_response_yes, null)
                .setNegativeButton(R.string.dialog_response_no, null)
                .create();

        // The buttons exist only once the dialog is shown. Replacing the click listener here keeps
        // Yes from closing the dialog.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Without a listener Yes does nothing and the dialog stays open.
                if (mPositiveListener != null) {
                    mPositiveListener.onPositiveResponse(null);
                }
            });
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    /**
     * The Yes handler reads mPositiveListener at click time, so a listener set after the dialog is
     * shown also takes effect.
     */
    public void setContent(AsyncResponseDialog.PositiveListener<Void> positiveListener) {
        mPositiveListener = positiveListener;
    }

    /**
     * Both buttons are disabled so the removal cannot be repeated or cancelled, and the progress
     * bar shows under the message.
     */
    public void showLoadingState() {
        // Needs a shown dialog, otherwise the dialog or its buttons are null.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
