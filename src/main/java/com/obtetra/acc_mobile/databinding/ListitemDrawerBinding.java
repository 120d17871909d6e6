/*
 * Wraps the drawer list-item layout in a data binding that exposes its image view and text view as
 * final fields. Callers get an instance through the static inflate and bind overloads. The
 * overloads without a component fetch DataBindingUtil's default component and delegate to the
 * deprecated overloads that take one, which pass R.layout.listitem_drawer to ViewDataBinding to
 * build the concrete binding.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public abstract class ListitemDrawerBinding extends ViewDataBinding {
  @NonNull
  public final ImageView listitemDrawerImageview;

  @NonNull
  public final TextView listitemDrawerTextview;

  /**
   * Subclasses supply the child views already located in the inflated root. _localFieldCount goes
   * to ViewDataBinding, which sizes its table of observed fields from it.
   */
  protected ListitemDrawerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView listitemDrawerImageview, TextView listitemDrawerTextview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listitemDrawerImageview = listitemDrawerImageview;
    this.listitemDrawerTextview = listitemDrawerTextview;
  }

  @NonNull
  public static ListitemDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListitemDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListitemDrawerBinding>inflateInternal(inflater, R.layout.listitem_drawer, root, attachToRoot, component);
  }

  @NonNull
  public static ListitemDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListitemDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false inflates the item detached, with no parent to supply
    // layout parameters.
    return ViewDataBinding.<ListitemDrawerBinding>inflateInternal(inflater, R.layout.listitem_drawer, null, false, component);
  }

  public static ListitemDrawerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListitemDrawerBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to create for the view, and the cast
    // expects the view to be a listitem_drawer root.
    return (ListitemDrawerBinding)bind(component, view, R.layout.listitem_drawer);
  }
}
