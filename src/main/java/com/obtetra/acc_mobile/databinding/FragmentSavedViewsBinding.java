/*
 * Declares the binding for the saved views layout, which exposes its ViewPager as a public field.
 * The static inflate and bind helpers all resolve to R.layout.fragment_saved_views. The shorter
 * overloads pass DataBindingUtil's default component to the deprecated ones.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.R;

public abstract class FragmentSavedViewsBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager fragmentSavedViewsViewPager;

  /**
   * _localFieldCount is the number of observables the concrete binding can listen to; the view
   * pager is fixed at construction.
   */
  protected FragmentSavedViewsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager fragmentSavedViewsViewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentSavedViewsViewPager = fragmentSavedViewsViewPager;
  }

  @NonNull
  public static FragmentSavedViewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSavedViewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout under root, attaching it only when attachToRoot is true, and returns the
    // binding for it.
    return ViewDataBinding.<FragmentSavedViewsBinding>inflateInternal(inflater, R.layout.fragment_saved_views, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSavedViewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSavedViewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent and without attaching, so the caller adds the root view itself.
    return ViewDataBinding.<FragmentSavedViewsBinding>inflateInternal(inflater, R.layout.fragment_saved_views, null, false, component);
  }

  public static FragmentSavedViewsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSavedViewsBinding bind(@NonNull View view, @Nullable Object component) {
    // Builds a binding for a view that is already inflated; the cast assumes the view's layout is
    // fragment_saved_views.
    return (FragmentSavedViewsBinding)bind(component, view, R.layout.fragment_saved_views);
  }
}
