/*
 * Builds a single-choice list from setRadioButtonContent and setSelection, which must be called
 * before the dialog is created. Each tap stores the index and reports it to mPositiveListener; the
 * dialog stays open, because single-choice items don't close an AlertDialog. Closing it in any way
 * calls mDismissListener.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;


/**
 * Single-choice list. Tapping an entry passes its index to the positive listener; the caller
 * dismisses the dialog, at once or after the loading state.
 */
public class DialogFragmentRadio extends DialogFragmentBase<Integer> {

    private String[] mRadioButtonContent;

    /**
     * -1 leaves every entry unchecked.
     */
    private int mSelection = -1;

    private ProgressBar mProgressBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Content, selection and listeners live only in fields; retaining the instance keeps them.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Hidden until setLoading(true).
        mProgressBar = new ProgressBar(builder.getContext());
        mProgressBar.setVisibility(View.GONE);

        // With mSelection at -1 nothing is checked; a value of 1 checks the second entry.
        return builder.setTitle(mTitle)
                .setSingleChoiceItems(mRadioButtonContent, mSelection, (dialog, which) -> {
                    // Kept so a dialog rebuilt from this retained fragment shows the last tapped
                    // entry checked.
                    mSelection = which;
                    if (mPositiveListener != null) {
                        mPositiveListener.onPositiveResponse(which);
                    }
                })
                .setView(mProgressBar)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismisseResponse();
        }
    }

    public void setRadioButtonContent(String[] content) {
        mRadioButtonContent = content;
    }

    public void setSelection(int selection) {
        mSelection = selection;
    }

    /**
     * While loading, the list takes no taps and the progress bar shows under it.
     */
    public void setLoading(boolean isLoading) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Before the dialog is created or after it is gone there is nothing to update.
        if (dialog == null) return;

        // Disabling the ListView blocks further taps while the caller waits for the result.
        dialog.getListView().setEnabled(!isLoading);
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
