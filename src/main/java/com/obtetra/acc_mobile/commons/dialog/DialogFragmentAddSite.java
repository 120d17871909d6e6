/*
 * Asks for a site name and passes it unchecked to the positive listener as an AddSiteInfo. The
 * view is bound in onCreateDialog, and the buttons are wired in the show listener, because only
 * then do they exist. A text watcher keeps the add button enabled exactly while the field is
 * non-empty, and cancel notifies the negative listener and closes the dialog.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;

public class DialogFragmentAddSite extends DialogFragmentBase<DialogFragmentAddSite.AddSiteInfo>
{
    public static final String TAG = "DIALOG_FRAGMENT_ADD_SITE";

    @BindView(R.id.dialog_settings_add_site_edit_text)
    public EditText mSiteNameText;

    private Button mPositiveButton;

    @NonNull
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        // Retains the instance across configuration changes; DialogFragmentBase.onDestroyView
        // keeps the dialog from being dismissed when its view is torn down.
        setRetainInstance(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") final View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_settings_site_add, null);
        // The null positive listener is replaced in the show listener, so clicking add does not
        // dismiss the dialog by itself.
        final AlertDialog dialog = builder.setView(rootView)
            .setTitle(getResources().getString(R.string.dialog_title_add_site))
            .setPositiveButton(R.string.dialog_response_add, null)
            .setNegativeButton(R.string.dialog_response_cancel, null)
            .create();

        ButterKnife.bind(this, rootView);

        mSiteNameText.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary_text_color), PorterDuff.Mode.SRC_ATOP);
        mSiteNameText.getBackground().clearColorFilter();

        mSiteNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButton();
            }
        });

        dialog.setOnShowListener(dialog1 -> {

            mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            updateButton();

            // Any non-empty text, even only spaces, is sent as typed, and the dialog is not
            // dismissed here.
            mPositiveButton.setOnClickListener(view -> {

                final String siteName = mSiteNameText.getText().toString();
                final AddSiteInfo addSiteInfo = new AddSiteInfo(siteName);
                mPositiveListener.onPositiveResponse(addSiteInfo);
            });

            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setTextColor(getResources().getColor(R.color.secondary_text_color));
            // mNegativeListener is called without a null check, so a negative listener must be set
            // before cancel is pressed.
            cancel.setOnClickListener(view -> {
                mNegativeListener.onNegativeResponse(null);
                dismiss();
            });
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button is still null on the first start, before the show listener has run.
        if (null != mPositiveButton) {
            updateButton();
        }
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismisseResponse();
        }
    }

    /**
     * For example, "" disables the button and "A" enables it. Unlike the gateway dialog, the text
     * color is left unchanged.
     */
    private void updateButton() {
        final boolean isEnabled = mSiteNameText.getText().length() != 0;
        mPositiveButton.setEnabled(isEnabled);
    }

    public static class AddSiteInfo
    {
        AddSiteInfo(String siteName)
        {
            this.siteName = siteName;
        }
        public String siteName;
    }
}
