/*
 * Warns the user that a server's certificate has changed and passes the answer to two listeners. A
 * caller fills the dialog through setContent before showing it. onCreateDialog then inflates the
 * custom layout, binds the two labels and formats the warning with the server name. The positive
 * button carries the Cancel label and the negative button carries the Trust label.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;
import com.obtetra.acc_mobile.commons.MainController;

/**
 * This Dialog will be displayed when the site server's certificate has changed.
 * It will notify the user about a possible problem.
 */
public class DialogFragmentCertChanged extends DialogFragmentBase<Void> {

    /**
     * UI Variables
     */
    @BindView(R.id.dialog_settings_cert_warning_text)
    public TextView mContentLabel;

    @BindView(R.id.dialog_settings_cert_warning_server_name)
    public TextView mServerNameLabel;


    private String mServerName;


    /**
     * Sets the content of this dialog, must be done before this dialog is triggered
     *
     * @param serverName                The server name used in certChange
     * @param onPositiveButtonClickListener - Cancel button
     * @param onNegativeListener            - Trust button
     */
    public void setContent(String serverName, AsyncResponseDialog.PositiveListener onPositiveButtonClickListener, AsyncResponseDialog.NegativeListener onNegativeListener) {
        // Reads the string through the application context, so setContent works even before the
        // fragment is attached to an activity.
        mTitle = MainController.Companion.getInstance().getApplicationContext().getString(R.string.settings_gateway_dialog_cert_challenge_title);
        mServerName = serverName;
        mPositiveListener = onPositiveButtonClickListener;
        mNegativeListener = onNegativeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retains the instance across configuration changes, so the server name and listeners from
        // setContent survive when the dialog is rebuilt.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_settings_cert_changed, null);

        // Both handlers call their listener without a null check and pass null, so setContent must
        // have supplied both listeners before the dialog is created.
        AlertDialog dialog = builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_response_cancel,
                        (dialog1, whichButton) -> mPositiveListener.onPositiveResponse(null))
                .setNegativeButton(R.string.dialog_response_trust,
                        (dialog1, whichButton) -> mNegativeListener.onNegativeResponse(null)).create();

        dialog.setCanceledOnTouchOutside(false);

        String content = MainController.Companion.getInstance().getApplicationContext().getString(R.string.settings_gateway_dialog_cert_warning_content,
                mServerName);

        // Binds the views
        ButterKnife.bind(this, dialogView);
        // This must run after ButterKnife.bind, since both labels are null until then.
        mServerNameLabel.setText(mServerName);
        mContentLabel.setText(content);

        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton returns the negative button only once it
        // has been shown.
        super.onStart();
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog whenever the fragment stops; the state-loss variant avoids an
        // exception when the activity has already saved its state.
        dismissAllowingStateLoss();
    }

}
