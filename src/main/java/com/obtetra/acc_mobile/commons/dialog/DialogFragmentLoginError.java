/*
 * Shows a login error in a custom layout with a title, the username and an explanation in which
 * the server name is a tappable link. The positive click is reported to an optional listener. A
 * caller sets everything through setContent before showing the dialog. onCreateDialog fills the
 * layout's three TextViews, onStart recolours the negative button, and onStop dismisses the
 * dialog.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AsyncResponseDialog;
import com.obtetra.acc_mobile.commons.MainController;

public class DialogFragmentLoginError extends DialogFragmentBase<Void> {

    /**
     * Dialog strings
     */
    private String mContent;

    /**
     * Holds a string resource id, passed straight to setPositiveButton, not literal text.
     */
    private int mPositiveButtonTextResId;
    private String mUsername;


    /**
     * Sets the content for this dialog, must be done before this dialog is triggered
     *  @param titleResId             The string Id of the title of the dialog
     * @param contentResId           The string Id of the content of the dialog
     * @param positiveButtonStringResId     The string id of positive button text
     * @param username                      The name of the user
     * @param serverName                    The name of the server
     * @param positiveButtonClickListener   Listener invoked when positive button is clicked
     */
    public void setContent(int titleResId, int contentResId, int positiveButtonStringResId, String username, String serverName, AsyncResponseDialog.PositiveListener<Void> positiveButtonClickListener) {
        mTitle = MainController.Companion.getInstance().getApplicationContext().getString(titleResId);

        // Wraps the server name as an anchor whose target and text are both the name: for example,
        // host becomes <a href="host">host</a>. This markup is then used as the format argument of
        // the content string.
        String serverNameHTML = "<a href=\"" + serverName + "\">" + serverName + "</a>";
        mContent = MainController.Companion.getInstance().getApplicationContext().getString(contentResId, serverNameHTML);

        mPositiveButtonTextResId = positiveButtonStringResId;

        mUsername = username;

        mPositiveListener = positiveButtonClickListener;
    }

    public void setContent(int titleResId, int contentResId, String username, String serverName, AsyncResponseDialog.PositiveListener<Void> positiveButtonClickListener) {
        // Defaults the positive button label to the OK string.
        setContent(titleResId, contentResId, R.string.dialog_response_ok, username, serverName, positiveButtonClickListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retains the instance, so the fields from setContent survive configuration changes.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View dialogView = inflater.inflate(R.layout.alert_dialog_login_error, null);

        AlertDialog dialog = builder.setView(dialogView)
                .setPositiveButton(mPositiveButtonTextResId, (dialog1, whichButton) -> {
                    // The listener may be null; a click then just dismisses the dialog, as
                    // AlertDialog buttons do after their handler runs.
                    if(mPositiveListener != null) {
                        mPositiveListener.onPositiveResponse(null);
                    }
                })
                .setNegativeButton("", null)
                .create();

        // Set the text
        TextView titleText = (TextView) dialogView.findViewById(R.id.alert_dialog_login_error_title);
        TextView usernameText = (TextView) dialogView.findViewById(R.id.alert_dialog_login_error_username);
        TextView contentText = (TextView) dialogView.findViewById(R.id.alert_dialog_login_error_explanation);

        dialog.setCanceledOnTouchOutside(false);


        contentText.setTextIsSelectable(true);
        usernameText.setTextIsSelectable(true);

        // The title goes into the custom layout's TextView, not the AlertDialog title bar.
        titleText.setText(mTitle);
        usernameText.setText(mUsername);
        // setTextIsSelectable above installs its own movement method, so LinkMovementMethod must
        // be set after it for the link to respond to taps. Html.fromHtml turns the anchor markup
        // into a clickable span.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(mContent));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = ((AlertDialog)getDialog());
        // Skips recolouring when getDialog returns null.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.secondary_text_color));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog whenever the fragment stops, without failing if state has already
        // been saved.
        dismissAllowingStateLoss();
    }

}
