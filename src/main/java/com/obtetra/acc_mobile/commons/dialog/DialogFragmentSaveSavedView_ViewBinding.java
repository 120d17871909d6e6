/*
 * Holds the dialog only so unbind can tell a first call from a second.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

/**
 * The dialog finds its name field itself, so there is no field to bind. unbind only throws if it
 * is called twice.
 */
public class DialogFragmentSaveSavedView_ViewBinding implements Unbinder {
  private DialogFragmentSaveSavedView target;

  @UiThread
  public DialogFragmentSaveSavedView_ViewBinding(DialogFragmentSaveSavedView target, View source) {
    this.target = target;
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogFragmentSaveSavedView target = this.target;
    // A second unbind finds target null and throws; the first just drops the reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
  }
}
