/*
 * Binds the content label, the details button and the server-name label of
 * DialogFragmentCertChallenge from its layout, and throws at bind time if an id is missing or has
 * another view type. unbind sets the three fields to null. It throws IllegalStateException on a
 * second call, because target is cleared during the first.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class DialogFragmentCertChallenge_ViewBinding implements Unbinder {
  private DialogFragmentCertChallenge target;

  @UiThread
  public DialogFragmentCertChallenge_ViewBinding(DialogFragmentCertChallenge target, View source) {
    this.target = target;

    target.mContentLabel = Utils.findRequiredViewAsType(source, R.id.dialog_settings_cert_challenge_text, "field 'mContentLabel'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.dialog_settings_cert_challenge_button, "field 'mButton'", Button.class);
    target.mServerNameLabel = Utils.findRequiredViewAsType(source, R.id.dialog_settings_cert_challenge_server_name, "field 'mServerNameLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogFragmentCertChallenge target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentLabel = null;
    target.mButton = null;
    target.mServerNameLabel = null;
  }
}
