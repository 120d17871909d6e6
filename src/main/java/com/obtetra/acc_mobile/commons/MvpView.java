package com.obtetra.acc_mobile.commons;

import android.app.Activity;
import android.content.Context;

import com.obtetra.acc_mobile.exception.ErrorBundle;

/**
 * Base interface for every view from MVP pattern.
 */
public interface MvpView {
  Context getContext();

  Activity getActivity();

  /**
   * Views report failures as a display message together with the error bundle.
   */
  void onError(String message, ErrorBundle error);
}
