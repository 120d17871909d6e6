/*
 * Declares the typed view references and the bindable view model for the advanced_options_fragment
 * layout, and leaves setViewModel to a subclass that pushes the model's values into the views.
 * Each inflate and bind factory ends in ViewDataBinding with that layout id. The overloads without
 * a component argument fill in DataBindingUtil's default component.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.viewModels.AdvancedOptionsViewModel;

@SuppressWarnings("unused")
public abstract class AdvancedOptionsFragmentBinding extends ViewDataBinding {
  @NonNull
  public final SwitchCompat advancedOptionsDisableIpSwitch;

  @NonNull
  public final SwitchCompat advancedOptionsDisableIpv6Switch;

  @NonNull
  public final SwitchCompat advancedOptionsDisableUdpSwitch;

  @NonNull
  public final CardView general;

  @Bindable
  protected AdvancedOptionsViewModel mViewModel;

  protected AdvancedOptionsFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SwitchCompat advancedOptionsDisableIpSwitch, SwitchCompat advancedOptionsDisableIpv6Switch,
      SwitchCompat advancedOptionsDisableUdpSwitch, CardView general) {
    // The local field count sizes the base class's table of observed fields; the subclass passes
    // how many observables it will register.
    super(_bindingComponent, _root, _localFieldCount);
    this.advancedOptionsDisableIpSwitch = advancedOptionsDisableIpSwitch;
    this.advancedOptionsDisableIpv6Switch = advancedOptionsDisableIpv6Switch;
    this.advancedOptionsDisableUdpSwitch = advancedOptionsDisableUdpSwitch;
    this.general = general;
  }

  public abstract void setViewModel(@Nullable AdvancedOptionsViewModel viewModel);

  @Nullable
  public AdvancedOptionsViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static AdvancedOptionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdvancedOptionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout, attaching it to root only when attachToRoot is true, and returns the
    // binding created for the new view; root may be null, and then nothing is attached.
    return ViewDataBinding.<AdvancedOptionsFragmentBinding>inflateInternal(inflater, R.layout.advanced_options_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static AdvancedOptionsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdvancedOptionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the inflated view is not attached and gets no layout params from a
    // container.
    return ViewDataBinding.<AdvancedOptionsFragmentBinding>inflateInternal(inflater, R.layout.advanced_options_fragment, null, false, component);
  }

  public static AdvancedOptionsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdvancedOptionsFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an advanced_options_fragment layout.
    return (AdvancedOptionsFragmentBinding)bind(component, view, R.layout.advanced_options_fragment);
  }
}
