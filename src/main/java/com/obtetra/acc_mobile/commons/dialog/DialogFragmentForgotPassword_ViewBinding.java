/*
 * Fills and clears the five view fields of DialogFragmentForgotPassword. ButterKnife.bind in
 * onCreateDialog builds this class from the inflated dialog view, and the dialog's public methods
 * rely on these fields being set. findRequiredViewAsType fails when an id is absent from the
 * layout or the view has a different type.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class DialogFragmentForgotPassword_ViewBinding implements Unbinder {
  private DialogFragmentForgotPassword target;

  public DialogFragmentForgotPassword_ViewBinding(DialogFragmentForgotPassword target,
      View source) {
    this.target = target;

    target.mEmailEditText = Utils.findRequiredViewAsType(source, R.id.dialog_forgot_password_edittext, "field 'mEmailEditText'", TextInputEditText.class);
    target.mEmailInputLayout = Utils.findRequiredViewAsType(source, R.id.dialog_forgot_password_inputlayout, "field 'mEmailInputLayout'", TextInputLayout.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.dialog_forgot_password_content, "field 'mContent'", TextView.class);
    target.mLoadingState = Utils.findRequiredViewAsType(source, R.id.dialog_forgot_password_loading_state, "field 'mLoadingState'", LinearLayout.class);
    target.mActionContainer = Utils.findRequiredViewAsType(source, R.id.action_container, "field 'mActionContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    DialogFragmentForgotPassword target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind throws IllegalStateException.
    this.target = null;

    // Clears every bound field, so the fragment no longer holds views from the discarded layout.
    // After this, the dialog's view methods would find null fields.
    target.mEmailEditText = null;
    target.mEmailInputLayout = null;
    target.mContent = null;
    target.mLoadingState = null;
    target.mActionContainer = null;
  }
}
