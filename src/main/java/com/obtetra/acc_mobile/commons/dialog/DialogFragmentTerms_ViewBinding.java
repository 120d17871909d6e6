/*
 * Binds the views of a DialogFragmentTerms to its fields and clears them again. ButterKnife.bind
 * locates this class by its name and calls the constructor, which finds each view in the inflated
 * layout by id and casts it to the field's type. unbind sets every bound field back to null and
 * may be called only once.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class DialogFragmentTerms_ViewBinding implements Unbinder
{
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private DialogFragmentTerms target;

  /**
   * Each lookup is a required one, so it fails if the id is missing from the source layout or the
   * view is not of the expected type. The quoted field name is used only in that failure message.
   */
  public DialogFragmentTerms_ViewBinding(DialogFragmentTerms target, View source)
  {
    this.target = target;

    target.mFrameLayoutContent =
        Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_framelayout_content, "field 'mFrameLayoutContent'",
            FrameLayout.class);
    // The field is named as a LinearLayout but is bound and cast as a RelativeLayout, to match the
    // declared field type.
    target.mLinearLayoutContent =
        Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_linearlayout_content, "field 'mLinearLayoutContent'",
            RelativeLayout.class);
    target.mToolbar =
        Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_title, "field 'mTitle'", TextView.class);
    target.mAcceptButton = Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_button_accept, "field 'mAcceptButton'",
        Button.class);
    target.mCancelButton = Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_button_cancel, "field 'mCancelButton'",
        Button.class);
    // The concatenation only builds the field-name text used in the failure message.
    target.mCollectDataCheckBox = Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_checkbox_collectdata, "field " +
        "'mCollectDataCheckBox'", CheckBox.class);
    target.mWebView =
        Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_webview, "field 'mWebView'", WebView.class);
    target.mFooter =
        Utils.findRequiredViewAsType(source, R.id.dialog_settings_terms_linearlayout_footer, "field 'mFooter'",
            LinearLayout.class);
  }

  @Override
  public void unbind()
  {
    // A local copy lets the instance reference be cleared before the fields are nulled.
    DialogFragmentTerms target = this.target;
    if (target == null)
    {
      // A second unbind throws instead of silently doing nothing.
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Nulling every field lets the views be garbage-collected while the fragment itself is
    // retained.
    target.mFrameLayoutContent = null;
    target.mLinearLayoutContent = null;
    target.mToolbar = null;
    target.mTitle = null;
    target.mAcceptButton = null;
    target.mCancelButton = null;
    target.mCollectDataCheckBox = null;
    target.mWebView = null;
    target.mFooter = null;
  }
}
