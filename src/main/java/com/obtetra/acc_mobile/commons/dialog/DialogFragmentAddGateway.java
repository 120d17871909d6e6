/*
 * Collects a gateway host and port, checks them, and passes a GatewayConnectionInfo to the
 * positive listener inherited from DialogFragmentBase without closing the dialog. onCreateDialog
 * inflates and binds the views, prefills them from the Gateway given to setContent, and wires the
 * text watchers; the buttons are wired in the show listener. After a positive response, callers
 * can flip the dialog between the input form and a connecting spinner with
 * switchToShowProgressBarState and switchToShowInputsState. m_isConnecting records which of the
 * two is visible, so cancel and onStart behave to match.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.utils.Util;

public class DialogFragmentAddGateway extends DialogFragmentBase<DialogFragmentAddGateway.GatewayConnectionInfo>
{

    public static final String TAG = "DIALOG_FRAGMENT_ADD_GATEWAY";

    /**
     * These fields are filled by ButterKnife.bind in onCreateDialog and stay null until then, so
     * none of the error or state helpers may run earlier.
     */
    @BindView(R.id.dialog_settings_gateway_add_edittext_ip)
    public EditText mEditTextIp;

    @BindView(R.id.dialog_settings_gateway_add_edittext_port)
    public EditText mEditTextPort;

    @BindView(R.id.dialog_settings_gateway_add_textview_ip_error)
    public TextView mTextViewIPError;

    @BindView(R.id.dialog_settings_gateway_add_textview_port_error)
    public TextView mTextViewPortError;

    @BindView(R.id.dialog_settings_gateway_add_progressbar_connecting)
    public ProgressBar mProgress;

    @BindView(R.id.dialog_settings_gateway_add_relativelayout_connecting_container)
    RelativeLayout mLayoutProgress;

    @BindView(R.id.dialog_settings_gateway_add_linearlayout_input_container)
    LinearLayout mLayoutInput;

    @BindView(R.id.dialog_settings_gateway_add_scrollview)
    ScrollView mScrollView;

    /**
     * True while the connecting spinner is shown. Because the instance is retained, it survives
     * recreation of the dialog, and onStart restores the spinner from it.
     */
    private boolean m_isConnecting;

    /**
     * Text colors for the add button, resolved in onCreateDialog and applied by updateButtons.
     */
    private int mButtonColorEnable;
    private int mButtonColorDisable;
    /**
     * Null until the dialog's show listener runs, which is why onStart checks it before calling
     * updateButtons.
     */
    private Button mPositiveButton;

    /**
     * Optional gateway set through setContent before the dialog is created; when non-null, its
     * address and port prefill the two fields.
     */
    private Gateway mGateway;

    public DialogFragmentAddGateway()
    {
        m_isConnecting = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keeps this fragment instance across configuration changes, so m_isConnecting and
        // mGateway survive; DialogFragmentBase.onDestroyView handles the matching dismiss
        // behaviour.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams")
        View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_settings_gateway_add, null);

        // Both buttons get null listeners here and real click handlers in the show listener. A
        // handler set directly on the button replaces AlertDialog's own one, which would otherwise
        // dismiss the dialog after every click, even on invalid input.
        final AlertDialog dialog = builder.setView(rootView)
                                        .setTitle(getString(R.string.dialog_title_connect_address))
                                        .setPositiveButton(R.string.dialog_response_add, null)
                                        .setNegativeButton(R.string.dialog_response_cancel, null)
                                        .create();

        ButterKnife.bind(this, rootView);

        // The form starts with no red tint on either field and with both error labels hidden.
        clearIPErrorText();
        clearPortErrorText();

        final Resources res = builder.getContext().getResources();
        mButtonColorEnable = ResourcesCompat.getColor(res, R.color.darker_blue, null);
        mButtonColorDisable = ResourcesCompat.getColor(res, R.color.secondary_text_color, null);

        // The prefill runs before the text watchers are attached. If the watchers came first,
        // setText would call updateButtons while mPositiveButton is still null.
        if (null != mGateway) {
            mEditTextIp.setText(mGateway.getGatewayIp());
            mEditTextPort.setText(mGateway.getGatewayPort());
        }

        // A focus change in either field clears the error of any field that now holds a value Util
        // accepts. Errors are only ever set by the add button, never here.
        mEditTextIp.setOnFocusChangeListener((v, hasFocus) -> {
            if (Util.isValidPort(mEditTextPort.getText().toString())) {
                clearPortErrorText();
            }

            if (Util.isValidIpOrHostname(mEditTextIp.getText().toString())) {
                clearIPErrorText();
            }
        });

        mEditTextPort.setOnFocusChangeListener((v, hasFocus) -> {
            if (Util.isValidIpOrHostname(mEditTextIp.getText().toString())) {
                clearIPErrorText();
            }

            if (Util.isValidPort(mEditTextPort.getText().toString())) {
                clearPortErrorText();
            }
        });

        // Every edit re-evaluates whether the add button may be pressed.
        mEditTextIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtons();
            }
        });

        mEditTextPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtons();
            }
        });

        dialog.setOnShowListener(dialog1 -> {

            // The checks run in order: both invalid, host invalid, port invalid, duplicate
            // gateway, success. For example, if Util rejects the host but accepts the port, the
            // second branch runs: the port error is cleared and only the host error is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                final String ip = mEditTextIp.getText().toString();
                final String port = mEditTextPort.getText().toString();

                if (!Util.isValidIpOrHostname(ip) && !Util.isValidPort(port)) {
                    setIPErrorText(getString(R.string.dialog_error_invalid_ip));
                    setPortErrorText(getString(R.string.dialog_error_invalid_port));
                }
                else if (!Util.isValidIpOrHostname(ip)){
                    clearPortErrorText();
                    setIPErrorText(getString(R.string.dialog_error_invalid_ip));
                }
                else if(!Util.isValidPort(port)) {
                    clearIPErrorText();
                    setPortErrorText(getString(R.string.dialog_error_invalid_port));
                } else if (MainController.Companion.getInstance().gatewayExist(ip, port)) {
                    setGeneralErrorText(getString(R.string.dialog_error_gateway_already_exist));
                } else {
                    clearIPErrorText();
                    clearPortErrorText();
                    // The dialog is not dismissed here, so it remains visible after a successful
                    // positive response.
                    mPositiveListener.onPositiveResponse(new GatewayConnectionInfo(ip, port));
                }

            });

            // The button is captured here because it exists only once the dialog is shown.
            // updateButtons then sets its first enabled state from the prefilled text.
            mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            updateButtons();

            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // While connecting, cancel notifies the negative listener (if one is set) with a null
            // argument and returns to the form instead of closing. Otherwise it simply dismisses
            // the dialog.
            cancel.setOnClickListener(view -> {
                if (m_isConnecting) {
                    if (mNegativeListener != null) {
                        mNegativeListener.onNegativeResponse(null);
                    }
                    switchToShowInputsState();
                } else {
                    dismiss();
                }
            });
        });

        return dialog;
    }

    public void setContent(Gateway gateway)
    {
        mGateway = gateway;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the show listener has not run yet, so the button is still null; on
        // later starts this call refreshes the button's state.
        if (null != mPositiveButton) {
            updateButtons();
        }

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));

        // Restores the spinner after the dialog is rebuilt for a retained instance that was in the
        // connecting state.
        if (m_isConnecting) {
            switchToShowProgressBarState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Requests the soft keyboard to be visible when the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards each dismissal, including the one made by the cancel button, to the optional
        // dismiss listener.
        if (mDismissListener != null) {
            mDismissListener.onDismisseResponse();
        }
    }

    /**
     * Hides the form and the add button and shows the spinner. INVISIBLE rather than GONE keeps
     * the dialog's size unchanged. Without a dialog nothing happens, and m_isConnecting is left as
     * it was.
     */
    public void switchToShowProgressBarState()
    {
        if (getDialog() != null) {
            m_isConnecting = true;
            mLayoutInput.setVisibility(View.INVISIBLE);
            mLayoutProgress.setVisibility(View.VISIBLE);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The reverse of switchToShowProgressBarState, with the same guard for when no dialog exists.
     */
    public void switchToShowInputsState()
    {
        if (getDialog() != null) {
            m_isConnecting = false;
            mLayoutInput.setVisibility(View.VISIBLE);
            mLayoutProgress.setVisibility(View.INVISIBLE);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shakes the host field, tints its background red and fades in the message. Ignored when no
     * dialog exists.
     */
    public void setIPErrorText(String errorText)
    {
        if (getDialog() != null) {
            mEditTextIp.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
            mEditTextIp.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.alarm_red), PorterDuff.Mode.SRC_ATOP);
            mTextViewIPError.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mTextViewIPError.setVisibility(View.VISIBLE);
            mTextViewIPError.setText(errorText);
        }
    }

    /**
     * Unlike the setters, this has no dialog guard, so it needs the bound views. It hides the
     * label with INVISIBLE so the layout does not shift.
     */
    public void clearIPErrorText()
    {
        mEditTextIp.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary_text_color), PorterDuff.Mode.SRC_ATOP);
        mEditTextIp.getBackground().clearColorFilter();
        mTextViewIPError.setVisibility(View.INVISIBLE);
    }

    public void setPortErrorText(String errorText)
    {
        if (getDialog() != null) {
            // Scrolls to the bottom first so the port field and its message are in view.
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            mEditTextPort.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
            mEditTextPort.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.alarm_red), PorterDuff.Mode.SRC_ATOP);
            mTextViewPortError.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mTextViewPortError.setVisibility(View.VISIBLE);
            mTextViewPortError.setText(errorText);
        }
    }

    public void clearPortErrorText()
    {
        mEditTextPort.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary_text_color), PorterDuff.Mode.SRC_ATOP);
        mEditTextPort.getBackground().clearColorFilter();
        mTextViewPortError.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a message that belongs to neither field in the port error label. It also hides the
     * host error and removes both red tints.
     */
    public void setGeneralErrorText(String errorText)
    {
        if (getDialog() != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            mTextViewPortError.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mEditTextIp.getBackground().clearColorFilter();
            mEditTextPort.getBackground().clearColorFilter();
            mTextViewIPError.setVisibility(View.INVISIBLE);
            mTextViewPortError.setVisibility(View.VISIBLE);
            mTextViewPortError.setText(errorText);
        }
    }

    private void updateButtons() {
        Thread.currentThread().getName();
        final int ipLen = mEditTextIp.getText().length();
        final int portLen = mEditTextPort.getText().length();

        boolean isEnableBtn = true;
        if (ipLen == 0 || portLen == 0) {
            isEnableBtn = false;
        }

        final int buttonColor = isEnableBtn ? mButtonColorEnable : mButtonColorDisable;
        mPositiveButton.setTextColor(buttonColor);
        mPositiveButton.setEnabled(isEnableBtn);
    }

    /**
     * Host and port exactly as typed, passed to the positive listener. The constructor is
     * package-private, so only code in this package can create one.
     */
    public static class GatewayConnectionInfo
    {
        GatewayConnectionInfo(String ip, String port)
        {
            this.ip = ip;
            this.port = port;
        }
        public String ip;
        public String port;
    }
}
