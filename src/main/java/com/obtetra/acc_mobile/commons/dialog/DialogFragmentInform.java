package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;

/**
 * Implementation of the generic dialog that informs the user of a situation
 */
public class DialogFragmentInform extends DialogFragmentBase<Void> {

    public static final String TAG = "DIALOG_FRAGMENT_INFORM";

    /**
     * Whether the dialog should dismiss outside touch events (and should be able to be canceled)
     */
    private boolean isCancelable = false;


    private String mTitle;
    private String m_message;

    /**
     * The framework uses this constructor when it recreates the fragment, which leaves
     * isCancelable false.
     */
    public DialogFragmentInform() {

    }

    /**
     * Dialog implementation that informs the user of a status
     *
     * @param isCancelable Whether the dialog should dismiss outside touch events
     */
    public DialogFragmentInform(boolean isCancelable) {
        // The flag is held only in a field, not in the arguments bundle.
        this.isCancelable = isCancelable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps title, message and the flag across configuration changes.
        setRetainInstance(true);

        // Get a new instance of AlertDialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Begin constructing the dialog
        alertDialogBuilder.setTitle(mTitle)
                        .setMessage(m_message)
                                               .setPositiveButton(R.string.dialog_response_ok, (dialog, whichButton) -> {
                                                // Called without a null check, so a positive
                                                // listener must be set before OK is pressed.
                                                mPositiveListener.onPositiveResponse(null);
                                            });




        AlertDialog dialog = alertDialogBuilder.create();
        // setCancelable governs the back key and cancel in general, and setCanceledOnTouchOutside
        // governs outside touches. Both follow the same flag.
        setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);

        return dialog;
    }

    @Override
    public void setTitle(String title) {
        // Stores into this class's own mTitle, which is the field onCreateDialog reads.
        mTitle = title;
    }

    public void setMessage(String message) {
        m_message = message;
    }
}
