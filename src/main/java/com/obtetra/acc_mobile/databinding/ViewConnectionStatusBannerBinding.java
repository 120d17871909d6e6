/*
 * Exposes the views of the connection-status banner layout as final fields of a data binding: a
 * root ConstraintLayout, an inner bg layout, an icon, a progress bar and a status label. Instances
 * come from the static inflate and bind overloads. These resolve DataBindingUtil's default
 * component when none is given and pass R.layout.view_connection_status_banner to ViewDataBinding.
 * ViewConnectionStatusBannerBindingImpl fills the fields from its mapped view array.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public abstract class ViewConnectionStatusBannerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout bg;

  @NonNull
  public final ImageView connectedIcon;

  /**
   * parentContainer is the layout's root view, slot 0 of the Impl's mapped array, so it spans the
   * whole banner; bg is a child found by id.
   */
  @NonNull
  public final ConstraintLayout parentContainer;

  @NonNull
  public final ProgressBar progressBar6;

  @NonNull
  public final TextView statusLabel;

  /**
   * The views arrive already found in the inflated layout. _localFieldCount is the number of
   * observable slots the subclass tracks, which is zero for this banner.
   */
  protected ViewConnectionStatusBannerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout bg, ImageView connectedIcon,
      ConstraintLayout parentContainer, ProgressBar progressBar6, TextView statusLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bg = bg;
    this.connectedIcon = connectedIcon;
    this.parentContainer = parentContainer;
    this.progressBar6 = progressBar6;
    this.statusLabel = statusLabel;
  }

  @NonNull
  public static ViewConnectionStatusBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewConnectionStatusBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated banner is added to root; when it is false, a non-null
    // root only supplies layout parameters.
    return ViewDataBinding.<ViewConnectionStatusBannerBinding>inflateInternal(inflater, R.layout.view_connection_status_banner, root, attachToRoot, component);
  }

  @NonNull
  public static ViewConnectionStatusBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewConnectionStatusBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewConnectionStatusBannerBinding>inflateInternal(inflater, R.layout.view_connection_status_banner, null, false, component);
  }

  public static ViewConnectionStatusBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewConnectionStatusBannerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the view is the root of a view_connection_status_banner layout, so the
    // binding ViewDataBinding creates for that layout id is this type.
    return (ViewConnectionStatusBannerBinding)bind(component, view, R.layout.view_connection_status_banner);
  }
}
