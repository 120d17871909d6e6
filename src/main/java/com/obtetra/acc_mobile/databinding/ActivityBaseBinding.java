/*
 * Gives typed access to the three views of the activity_base layout: an alarm banner, a content
 * frame and the root frame. The static inflate and bind methods are the entry points. The
 * overloads without a component pass DataBindingUtil's default component to the deprecated
 * overloads, which call into ViewDataBinding with R.layout.activity_base. The protected
 * constructor only stores the views handed over by the concrete subclass.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.AlarmBanner;

public abstract class ActivityBaseBinding extends ViewDataBinding {
  @NonNull
  public final AlarmBanner alertBanner;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final FrameLayout rootView;

  /**
   * The view arguments must come in this order, because the subclass passes its mapped views
   * positionally.
   */
  protected ActivityBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AlarmBanner alertBanner, FrameLayout contentContainer, FrameLayout rootView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alertBanner = alertBanner;
    this.contentContainer = contentContainer;
    this.rootView = rootView;
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Whether the inflated root is attached to the given parent follows attachToRoot, and root may
    // be null.
    return ViewDataBinding.<ActivityBaseBinding>inflateInternal(inflater, R.layout.activity_base, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root
    // view to a hierarchy itself.
    return ViewDataBinding.<ActivityBaseBinding>inflateInternal(inflater, R.layout.activity_base, null, false, component);
  }

  public static ActivityBaseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityBaseBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an already inflated view instead of inflating, and casts the result for the
    // activity_base layout id.
    return (ActivityBaseBinding)bind(component, view, R.layout.activity_base);
  }
}
