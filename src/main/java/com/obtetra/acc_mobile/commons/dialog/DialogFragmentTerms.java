/*
 * Shows the terms as a full-screen dialog. The terms are HTML loaded from a raw resource into a
 * WebView, with Accept and Cancel buttons and a data-collection checkbox. Accept stores that the
 * terms were accepted and stores the checkbox choice; when the box is ticked it also starts
 * Firebase collection through MainController. Cancel only closes the dialog, but a cancel such as
 * the back key also finishes the host activity. Each time the window's focus changes, the measured
 * heights of the toolbar, title and footer are read and the WebView's height is set to the screen
 * space they leave free.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.utils.Util;

public class DialogFragmentTerms extends DialogFragmentBase<Void>
{
  public static final String TAG = "DIALOG_FRAGMENT_TERMS";

  /**
   * Filled in by the window-focus listener and zero until it first runs; they are public but only
   * read by that listener in this class.
   */
  public int statusBarHeight;
  public int frameHeight;
  public int toolbarHeight;
  public int titleHeight;
  public int footerHeight;

  @BindView(R.id.dialog_settings_terms_framelayout_content)
  public FrameLayout mFrameLayoutContent;
  @BindView(R.id.dialog_settings_terms_linearlayout_content)
  public RelativeLayout mLinearLayoutContent;
  @BindView(R.id.dialog_settings_terms_toolbar)
  public Toolbar mToolbar;
  @BindView(R.id.dialog_settings_terms_title)
  public TextView mTitle;
  @BindView(R.id.dialog_settings_terms_button_accept)
  public Button mAcceptButton;
  @BindView(R.id.dialog_settings_terms_button_cancel)
  public Button mCancelButton;
  @BindView(R.id.dialog_settings_terms_checkbox_collectdata)
  public CheckBox mCollectDataCheckBox;
  @BindView(R.id.dialog_settings_terms_webview)
  public WebView mWebView;
  @BindView(R.id.dialog_settings_terms_linearlayout_footer)
  public LinearLayout mFooter;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The fragment instance is kept across configuration changes, so its fields outlive activity
    // recreation.
    setRetainInstance(true);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogFullscreen);
    final View layout = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_settings_terms, null);
    AlertDialog dialog = builder.setView(layout).create();
    // Only Accept, Cancel or a cancel event can close the dialog; a tap outside it does nothing.
    dialog.setCanceledOnTouchOutside(false);

    // Must come before any of the bound fields below are used, or they are still null.
    ButterKnife.bind(this, layout);

    // The base URL, history URL and page are empty strings; the HTML text is read from a raw
    // resource into one string.
    mWebView.loadDataWithBaseURL("", Util.loadFileAsString(getActivity(), R.raw.terms), "text/html", "UTF-8", "");

    mAcceptButton.setOnClickListener(v ->
    {
      // Acceptance is recorded whatever the checkbox says; the checkbox decides only the
      // data-collection setting.
      Settings.setTermsAccepted(getActivity(), true);
      if (mCollectDataCheckBox.isChecked())
      {
        // Firebase is started only on this path. Unticking the box stores false but does not stop
        // anything already running.
        Settings.setDataCollectionEnable(getActivity(), true);
        MainController.Companion.getInstance().firebaseInit();
        MainController.Companion.getInstance().firebaseCollect();
      }
      else
      {
        Settings.setDataCollectionEnable(getActivity(), false);
      }
      this.dismiss();
    });

    // dismiss() does not fire onCancel, so this button closes the dialog without finishing the
    // activity.
    mCancelButton.setOnClickListener(v -> this.dismiss());

    // The checkbox starts from the stored setting, so reopening the dialog shows the last saved
    // choice.
    boolean collectDataEnabled = Settings.getDataCollectionEnable(getActivity());
    mCollectDataCheckBox.setChecked(collectDataEnabled);
    mCollectDataCheckBox.setOnClickListener(v ->
    {
    });

    ViewTreeObserver vto = mFooter.getViewTreeObserver();
    // Heights are read here, not in onCreateDialog, because views have no measured size until a
    // layout pass has run.
    vto.addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener()
    {
      @Override
      public void onWindowFocusChanged(boolean hasFocus)
      {
        toolbarHeight = mToolbar.getMeasuredHeight();
        titleHeight = mTitle.getMeasuredHeight();
        footerHeight = mFooter.getMeasuredHeight();
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the visible display frame is the space taken by the status bar.
        statusBarHeight = r.top;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        frameHeight = size.y;

        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
        // Example: a 1920 px screen with status bar 63, toolbar 168, title 100 and footer 200
        // gives the WebView 1920 - 63 - 168 - 100 - 200 = 1389 px.
        lp.height = frameHeight - statusBarHeight - toolbarHeight - titleHeight - footerHeight;
        mWebView.setLayoutParams(lp);

        ViewGroup.LayoutParams lp2 = mFooter.getLayoutParams();
        // Fixes the footer at its measured height so later layout passes do not squeeze it under
        // the resized WebView.
        lp2.height = footerHeight;
        mFooter.setLayoutParams(lp2);
      }
    });

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // A cancel, for example the back key, closes the dialog and also finishes the host activity.
    dialog.dismiss();
    getActivity().finish();
  }
}
