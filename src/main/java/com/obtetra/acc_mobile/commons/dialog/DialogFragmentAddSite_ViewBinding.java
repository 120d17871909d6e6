/*
 * Binds the single site-name field of DialogFragmentAddSite from its inflated layout and clears it
 * again on unbind. A missing view or a view of the wrong type makes the constructor throw, and a
 * second unbind throws IllegalStateException.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class DialogFragmentAddSite_ViewBinding implements Unbinder {
  private DialogFragmentAddSite target;

  @UiThread
  public DialogFragmentAddSite_ViewBinding(DialogFragmentAddSite target, View source) {
    this.target = target;

    target.mSiteNameText = Utils.findRequiredViewAsType(source, R.id.dialog_settings_add_site_edit_text, "field 'mSiteNameText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogFragmentAddSite target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSiteNameText = null;
  }
}
