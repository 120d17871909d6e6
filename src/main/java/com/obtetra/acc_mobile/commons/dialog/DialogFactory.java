/*
 * Builds the app's dialog fragments in one place. Each static method creates a new fragment, fills
 * it through its setters with titles, texts, option lists or listeners, and returns it unshown for
 * the caller to display. No state is kept between calls, so every call yields a fresh fragment
 * that the caller owns together with any listener it passed. Only the radio helper chooses content
 * itself, mapping a RadioDialogType to resource strings or a fixed option list; the other helpers
 * forward caller values unchanged.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.content.Context;
import android.view.View;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;

public class DialogFactory {

    /**
     * Selects which title and option list getDialogFragmentRadio fills in. _EMPTY matches no
     * branch there, so it returns a fragment with no title, options or selection set.
     */
    public enum RadioDialogType {
        _WIFI,
        _CELLULAR,
        _PUSH,
        _EMPTY
    }

    public static DialogFragmentAddGateway getDialogFragmentAddGateway() {
        return new DialogFragmentAddGateway();
    }

    public static DialogFragmentLoginSite getDialogFragmentLoginServer() {
        return new DialogFragmentLoginSite();
    }

    public static DialogFragmentAddSite getDialogFragmentAddSite() {
        return new DialogFragmentAddSite();
    }

    /**
     * The context is used only to read string and array resources. selection is forwarded
     * unchanged to setSelection for the three handled types, and no range check is done here.
     */
    public static DialogFragmentRadio getDialogFragmentRadio(Context context, RadioDialogType type, int selection) {
        DialogFragmentRadio dialogFragment = new DialogFragmentRadio();
        // Types are compared by identity, so a null type raises no exception and falls through
        // every branch, giving the same empty fragment as _EMPTY.
        if (type == RadioDialogType._WIFI) {
            dialogFragment.setTitle(context.getResources().getString(R.string.dialog_title_wifi_quality));
            dialogFragment.setRadioButtonContent(context.getResources().getStringArray(R.array.settings_wifi_options));
            dialogFragment.setSelection(selection);
        } else if (type == RadioDialogType._CELLULAR) {
            dialogFragment.setTitle(context.getResources().getString(R.string.dialog_title_cellular_quality));
            dialogFragment.setRadioButtonContent(context.getResources().getStringArray(R.array.settings_cellular_options));
            dialogFragment.setSelection(selection);
        } else if (type == RadioDialogType._PUSH) {
            dialogFragment.setTitle(context.getResources().getString(R.string.dialog_title_push_service));
            // These options are built in code rather than read from resources. The push dialog
            // therefore always offers exactly these three URL strings, which cannot be localized
            // or changed without editing this method.
            final String[] pushOptions = new String[]{
                    "https://alerts.example",
                    "https://push-staging.example",
                    "https://push-int.example"
            };
            dialogFragment.setRadioButtonContent(pushOptions);
            dialogFragment.setSelection(selection);
        }
        return dialogFragment;
    }

    /**
     * Unlike getDialogFragmentRadio, this sets no selection, so the fragment's own default
     * applies.
     */
    public static DialogFragmentRadio getDialogFragmentSelection(String title, String[] items) {
        DialogFragmentRadio dialogFragment = new DialogFragmentRadio();
        dialogFragment.setTitle(title);
        dialogFragment.setRadioButtonContent(items);
        return dialogFragment;
    }

    public static DialogFragmentAddAcsServer getDialogFragmentAcsServerSelection() {
        return new DialogFragmentAddAcsServer();
    }

    /**
     * The three listeners are forwarded together in one setContent call. The positive and negative
     * listeners are raw types here, unlike the Void-typed listeners of the login error helpers
     * below.
     */
    public static DialogFragmentCertChallenge getDialogFragmentCertChallenge(String serverName, AsyncResponseDialog.PositiveListener positiveListener,
                                                                             AsyncResponseDialog.NegativeListener negativeListener,
                                                                             View.OnClickListener viewDetailButtonOnclickListener) {
        DialogFragmentCertChallenge dialog = new DialogFragmentCertChallenge();
        dialog.setContent(serverName, positiveListener, negativeListener, viewDetailButtonOnclickListener);
        return dialog;
    }

    /**
     * Uses the same DialogFragmentLoginError as the EULA helper but calls the setContent overload
     * without a button-label resource.
     */
    public static DialogFragmentLoginError getDialogFragmentProfileIncomplete(String username, String serverName,
                                                                              AsyncResponseDialog.PositiveListener<Void> positiveListener) {
        DialogFragmentLoginError dialog = new DialogFragmentLoginError();
        dialog.setContent(R.string.alert_dialog_federated_profile_incomplete, R.string.alert_dialog_federated_profile_incomplete_explanation,
                username, serverName, positiveListener);
        return dialog;
    }

    /**
     * Adds the dialog_response_close resource as an extra argument, which selects a different
     * setContent overload from the profile-incomplete helper.
     */
    public static DialogFragmentLoginError getDialogFragmentEulaNotAccepted(String username, String serverName,
                                                                            AsyncResponseDialog.PositiveListener<Void> positiveListener) {
        DialogFragmentLoginError dialog = new DialogFragmentLoginError();
        dialog.setContent(R.string.alert_dialog_eula_not_accepted, R.string.alert_dialog_eula_not_accepted_explanation,
                R.string.dialog_response_close, username, serverName, positiveListener);
        return dialog;
    }

    public static DialogFragmentCertChanged getDialogFragmentCertChanged(String serverName, AsyncResponseDialog.PositiveListener positiveListener,
                                                                         AsyncResponseDialog.NegativeListener negativeListener) {
        DialogFragmentCertChanged dialog = new DialogFragmentCertChanged();
        dialog.setContent(serverName, positiveListener, negativeListener);
        return dialog;
    }

    /**
     * Two-button form: both button labels and both listeners are forwarded. The overload below
     * sets only the action button and the positive listener.
     */
    public static DialogFragmentConfirmation getDialogFragmentConfirmation(
            String title, String message,
            String actionButton,
            AsyncResponseDialog.PositiveListener positiveListener,
            String cancelButton,
            AsyncResponseDialog.NegativeListener negativeListener) {
        DialogFragmentConfirmation dialog = new DialogFragmentConfirmation();
        dialog.setTitle(title);
        dialog.setContent(message, actionButton, positiveListener,
                cancelButton, negativeListener);
        return dialog;
    }

    public static DialogFragmentConfirmation getDialogFragmentConfirmation(
            String title, String message,
            String actionButton,
            AsyncResponseDialog.PositiveListener positiveListener) {
        DialogFragmentConfirmation dialog = new DialogFragmentConfirmation();
        dialog.setTitle(title);
        dialog.setContent(message, actionButton, positiveListener);
        return dialog;
    }

    public static DialogFragmentRemoveGateway getDialogFragmentRemoveGateway() {
        return new DialogFragmentRemoveGateway();
    }

    public static DialogFragmentLogoutSite getDialogFragmentLogoutSite() {
        return new DialogFragmentLogoutSite();
    }

    public static DialogFragmentTerms getDialogFragmentTerms() {
        return new DialogFragmentTerms();
    }

    /**
     * cancelable goes to the constructor rather than a setter. An empty positive listener is
     * installed so a listener is always set, and whatever response it receives is ignored.
     */
    public static DialogFragmentInform getDialogFragmentInform(String title, String message,
                                                               boolean cancelable) {
        DialogFragmentInform dialog = new DialogFragmentInform(cancelable);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setOnPositiveListener((response) -> {
        });
        return dialog;
    }

    /**
     * Same as the titled overload, including the empty positive listener, but leaves the title
     * unset.
     */
    public static DialogFragmentInform getDialogFragmentInform(String message, boolean cancelable) {
        DialogFragmentInform dialog = new DialogFragmentInform(cancelable);
        dialog.setMessage(message);
        dialog.setOnPositiveListener((response) -> {
        });
        return dialog;
    }

    /**
     * The title goes through setTitle, and the existing saved-view name is handed to setContent.
     */
    public static DialogFragmentRenameSavedView getDialogFragmentRenameSavedView(String title, String savedviewName) {
        DialogFragmentRenameSavedView dialog = new DialogFragmentRenameSavedView();
        dialog.setTitle(title);
        dialog.setContent(savedviewName);
        return dialog;
    }

    public static DialogFragmentSaveSavedView getDialogFragmentSaveSavedView() {
        return new DialogFragmentSaveSavedView();
    }

    public static DialogFragmentForgotPassword createForgotPasswordDialog() {
        return new DialogFragmentForgotPassword();
    }
}
