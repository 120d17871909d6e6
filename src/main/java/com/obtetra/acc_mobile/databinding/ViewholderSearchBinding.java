/*
 * Declares the typed binding for the viewholder_search layout: the cancel and filter buttons, the
 * search text field, the search icon, and one bindable view model. The static inflate and bind
 * factories create that layout or attach to an existing tree, and both return this abstract type.
 * The concrete subclass implements setViewModel and wires the model's observables and click
 * handlers onto the views. getViewModel returns the last value set, which is null before any call.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel;

public abstract class ViewholderSearchBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton cardSearchCancelButton;

  @NonNull
  public final EditText cardSearchEditText;

  @NonNull
  public final ImageButton cardSearchFilterButton;

  @NonNull
  public final ImageView searchIcon;

  /**
   * Written by the subclass setter. That setter also marks the model dirty, so the next pass
   * re-reads every value from it.
   */
  @Bindable
  protected CameraSelectionViewModel mViewModel;

  /**
   * _localFieldCount sets how many observable slots the subclass may register. Each view is stored
   * once, already located in the tree.
   */
  protected ViewholderSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton cardSearchCancelButton, EditText cardSearchEditText,
      ImageButton cardSearchFilterButton, ImageView searchIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardSearchCancelButton = cardSearchCancelButton;
    this.cardSearchEditText = cardSearchEditText;
    this.cardSearchFilterButton = cardSearchFilterButton;
    this.searchIcon = searchIcon;
  }

  public abstract void setViewModel(@Nullable CameraSelectionViewModel viewModel);

  @Nullable
  public CameraSelectionViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ViewholderSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated row is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ViewholderSearchBinding>inflateInternal(inflater, R.layout.viewholder_search, root, attachToRoot, component);
  }

  @NonNull
  public static ViewholderSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and attachToRoot false, so the root has no container layout parameters
    // until it is added to one.
    return ViewDataBinding.<ViewholderSearchBinding>inflateInternal(inflater, R.layout.viewholder_search, null, false, component);
  }

  @NonNull
  public static ViewholderSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderSearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a tree inflated from viewholder_search, because the lookup is keyed
    // by that layout id.
    return (ViewholderSearchBinding)bind(component, view, R.layout.viewholder_search);
  }
}
