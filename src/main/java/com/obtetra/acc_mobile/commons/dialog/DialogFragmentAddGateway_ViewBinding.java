/*
 * Connects DialogFragmentAddGateway to the views of its inflated layout. ButterKnife.bind
 * constructs this binder, which looks up each annotated id in the given root view and stores the
 * result in the matching field; unbind sets those fields back to null. The fields are public or
 * package-visible so that this class, in the same package, can assign them directly.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class DialogFragmentAddGateway_ViewBinding implements Unbinder {
  private DialogFragmentAddGateway target;

  @UiThread
  public DialogFragmentAddGateway_ViewBinding(DialogFragmentAddGateway target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent from the layout or the view has another
    // type, and names the field in the message. A layout change that drops one of these ids
    // therefore fails at bind time instead of later.
    target.mEditTextIp = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_edittext_ip, "field 'mEditTextIp'", EditText.class);
    target.mEditTextPort = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_edittext_port, "field 'mEditTextPort'", EditText.class);
    target.mTextViewIPError = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_textview_ip_error, "field 'mTextViewIPError'", TextView.class);
    target.mTextViewPortError = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_textview_port_error, "field 'mTextViewPortError'", TextView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_progressbar_connecting, "field 'mProgress'", ProgressBar.class);
    target.mLayoutProgress = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_relativelayout_connecting_container, "field 'mLayoutProgress'", RelativeLayout.class);
    target.mLayoutInput = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_linearlayout_input_container, "field 'mLayoutInput'", LinearLayout.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.dialog_settings_gateway_add_scrollview, "field 'mScrollView'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The binder can be used only once: target is cleared first, so a second unbind throws instead
    // of silently doing nothing.
    DialogFragmentAddGateway target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTextIp = null;
    target.mEditTextPort = null;
    target.mTextViewIPError = null;
    target.mTextViewPortError = null;
    target.mProgress = null;
    target.mLayoutProgress = null;
    target.mLayoutInput = null;
    target.mScrollView = null;
  }
}
