/*
 * Asks whether to trust a server's certificate. setContent supplies the server name, the trust and
 * cancel listeners and a handler for the details button, and it must be called before the dialog
 * is created because onCreateDialog reads them. Trust and cancel use ordinary AlertDialog button
 * listeners, so the dialog closes after either one. onStop dismisses the dialog unless the details
 * button was pressed, which shouldDismissDialog tracks.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;
import com.obtetra.acc_mobile.commons.MainController;

public class DialogFragmentCertChallenge extends DialogFragmentBase<Void>
{
    @BindView(R.id.dialog_settings_cert_challenge_text)
    public TextView mContentLabel;

    @BindView(R.id.dialog_settings_cert_challenge_button)
    public Button mButton;

    @BindView(R.id.dialog_settings_cert_challenge_server_name)
    public TextView mServerNameLabel;

    private String mServerName;
    private View.OnClickListener mOnViewDetailButtonListener;
    /**
     * Reset to true by each onCreateDialog. The details button sets it to false, so the next
     * onStop keeps the dialog.
     */
    private boolean shouldDismissDialog;

    public DialogFragmentCertChallenge()
    {
    }

    public void setContent(String serverName,
                           AsyncResponseDialog.PositiveListener onPositiveButtonClickListener,
                           AsyncResponseDialog.NegativeListener onNegativeListener,
                           View.OnClickListener onViewDetailButtonListener) {
        // The title comes from the application context rather than the fragment's, so setContent
        // does not depend on the fragment being attached.
        mTitle = MainController.Companion.getInstance().getApplicationContext().getString(R.string.settings_gateway_dialog_cert_challenge_title);
        mServerName = serverName;
        mPositiveListener = onPositiveButtonClickListener;
        mNegativeListener = onNegativeListener;
        mOnViewDetailButtonListener = onViewDetailButtonListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.setRetainInstance(true);
        this.shouldDismissDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        @SuppressLint("InflateParams") View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_settings_cert_challenge,
                                         null);

        Dialog dialog = builder.setView(rootView)
                .setTitle(mTitle)
                .setPositiveButton(R.string.dialog_response_trust, (d, which) -> mPositiveListener.onPositiveResponse(null))
                .setNegativeButton(R.string.dialog_response_cancel, (d, which) -> mNegativeListener.onNegativeResponse(null))
                .create();
        // A touch outside the dialog does not close it, so the user has to answer through its
        // controls.
        dialog.setCanceledOnTouchOutside(false);

        // The server name fills the string's format argument and is also shown on its own label.
        String contentText = MainController.Companion.getInstance().getApplicationContext().getString(R.string.settings_gateway_dialog_cert_challenge, mServerName);

        ButterKnife.bind(this, rootView);
        mServerNameLabel.setText(mServerName);
        mContentLabel.setText(contentText);
        mButton.setOnClickListener(v -> {
                    shouldDismissDialog = false;
                    mOnViewDetailButtonListener.onClick(v);
                }
        );

        return dialog;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    @Override
    public void onStop() {
        super.onStop();

        // dismissAllowingStateLoss is used because onStop can run after the state has been saved,
        // where a plain dismiss would throw.
        if (this.shouldDismissDialog) {
            dismissAllowingStateLoss();
        }
    }
}
