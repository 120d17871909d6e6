/*
 * Copies the three views from the inflated dialog layout into the fragment's public fields, and
 * later nulls them so the fragment stops holding the views.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

/**
 * Binds the site spinner and the two credential fields. unbind clears them and throws if it is
 * called twice.
 */
public class DialogFragmentLoginSite_ViewBinding implements Unbinder {
  private DialogFragmentLoginSite target;

  @UiThread
  public DialogFragmentLoginSite_ViewBinding(DialogFragmentLoginSite target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the field in its message, if an id is missing or
    // belongs to another view type.
    target.mSiteSpinner = Utils.findRequiredViewAsType(source, R.id.dialog_settings_server_login_spinner, "field 'mSiteSpinner'", Spinner.class);
    target.mUsernameText = Utils.findRequiredViewAsType(source, R.id.dialog_settings_server_login_edittext_username, "field 'mUsernameText'", EditText.class);
    target.mPasswordText = Utils.findRequiredViewAsType(source, R.id.dialog_settings_server_login_edittext_password, "field 'mPasswordText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogFragmentLoginSite target = this.target;
    // Reading and clearing target first makes a second unbind throw instead of touching the
    // fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSiteSpinner = null;
    target.mUsernameText = null;
    target.mPasswordText = null;
  }
}
