/*
 * Fills and clears the two label fields of DialogFragmentCertChanged. ButterKnife.bind builds this
 * class from the inflated dialog view. findRequiredViewAsType fails if either id is missing from
 * the layout or the view is not a TextView.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class DialogFragmentCertChanged_ViewBinding implements Unbinder {
  private DialogFragmentCertChanged target;

  public DialogFragmentCertChanged_ViewBinding(DialogFragmentCertChanged target, View source) {
    this.target = target;

    target.mContentLabel = Utils.findRequiredViewAsType(source, R.id.dialog_settings_cert_warning_text, "field 'mContentLabel'", TextView.class);
    target.mServerNameLabel = Utils.findRequiredViewAsType(source, R.id.dialog_settings_cert_warning_server_name, "field 'mServerNameLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    DialogFragmentCertChanged target = this.target;
    // Because target is cleared first, a second call to unbind throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentLabel = null;
    target.mServerNameLabel = null;
  }
}
