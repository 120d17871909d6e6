/*
 * Declares typed references to sixteen views of the fragment_developer_options layout, among them
 * six switches, a text input field, a text input layout, a log text view and the enclosing scroll
 * view, plus a bindable DeveloperOptionsViewModel. Every reference is final and set once in the
 * constructor, so a subclass must pass the views in the order the parameters list them. The
 * inflate and bind factories all end in ViewDataBinding with the layout id. setViewModel is left
 * to a subclass that pushes model values into the views.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.viewModels.DeveloperOptionsViewModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Abstract, so inflate and bind return an instance of a concrete binding chosen for the layout id.
 */
@SuppressWarnings("unused")
public abstract class FragmentDeveloperOptionsBinding extends ViewDataBinding {
  @NonNull
  public final SwitchCompat developerOptionsAlwaysShowDeveloperOptionsSwitch;

  @NonNull
  public final SwitchCompat developerOptionsForceAcsCookieToExpireSwitch;

  @NonNull
  public final SwitchCompat developerOptionsForceTurnIdleTimeSwitch;

  @NonNull
  public final SwitchCompat developerOptionsHttpEnabledSwitch;

  @NonNull
  public final RelativeLayout developerOptionsPushServiceLayout;

  @NonNull
  public final SwitchCompat developerOptionsShouldDisableSiteReconnectSwitch;

  @NonNull
  public final SwitchCompat developerOptionsShowDebugOverlaySwitch;

  @NonNull
  public final CardView fragmentSettingsHomeCardviewFeatureflag;

  @NonNull
  public final LinearLayout fragmentSettingsHomeLinearlayoutDeveloper;

  @NonNull
  public final TextView fragmentSettingsHomeTextviewPushServiceInfoTitle;

  @NonNull
  public final View fragmentSettingsHomeViewDivider;

  @NonNull
  public final CardView general;

  @NonNull
  public final TextInputEditText idleTimeEditText;

  @NonNull
  public final TextView intercomLog;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @NonNull
  public final ScrollView scrollView;

  @Bindable
  protected DeveloperOptionsViewModel mViewModel;

  protected FragmentDeveloperOptionsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SwitchCompat developerOptionsAlwaysShowDeveloperOptionsSwitch,
      SwitchCompat developerOptionsForceAcsCookieToExpireSwitch,
      SwitchCompat developerOptionsForceTurnIdleTimeSwitch,
      SwitchCompat developerOptionsHttpEnabledSwitch,
      RelativeLayout developerOptionsPushServiceLayout,
      SwitchCompat developerOptionsShouldDisableSiteReconnectSwitch,
      SwitchCompat developerOptionsShowDebugOverlaySwitch,
      CardView fragmentSettingsHomeCardviewFeatureflag,
      LinearLayout fragmentSettingsHomeLinearlayoutDeveloper,
      TextView fragmentSettingsHomeTextviewPushServiceInfoTitle, View fragmentSettingsHomeViewDivider,
      CardView general, TextInputEditText idleTimeEditText, TextView intercomLog,
      TextInputLayout passwordInputLayout, ScrollView scrollView) {
    // The local field count sizes the base class's table of observed fields and must equal the
    // number of observables the subclass registers.
    super(_bindingComponent, _root, _localFieldCount);
    this.developerOptionsAlwaysShowDeveloperOptionsSwitch = developerOptionsAlwaysShowDeveloperOptionsSwitch;
    this.developerOptionsForceAcsCookieToExpireSwitch = developerOptionsForceAcsCookieToExpireSwitch;
    this.developerOptionsForceTurnIdleTimeSwitch = developerOptionsForceTurnIdleTimeSwitch;
    this.developerOptionsHttpEnabledSwitch = developerOptionsHttpEnabledSwitch;
    this.developerOptionsPushServiceLayout = developerOptionsPushServiceLayout;
    this.developerOptionsShouldDisableSiteReconnectSwitch = developerOptionsShouldDisableSiteReconnectSwitch;
    this.developerOptionsShowDebugOverlaySwitch = developerOptionsShowDebugOverlaySwitch;
    this.fragmentSettingsHomeCardviewFeatureflag = fragmentSettingsHomeCardviewFeatureflag;
    this.fragmentSettingsHomeLinearlayoutDeveloper = fragmentSettingsHomeLinearlayoutDeveloper;
    this.fragmentSettingsHomeTextviewPushServiceInfoTitle = fragmentSettingsHomeTextviewPushServiceInfoTitle;
    this.fragmentSettingsHomeViewDivider = fragmentSettingsHomeViewDivider;
    this.general = general;
    this.idleTimeEditText = idleTimeEditText;
    this.intercomLog = intercomLog;
    this.passwordInputLayout = passwordInputLayout;
    this.scrollView = scrollView;
  }

  /**
   * Abstract; the concrete binding decides how a new model reaches the views.
   */
  public abstract void setViewModel(@Nullable DeveloperOptionsViewModel viewModel);

  @Nullable
  public DeveloperOptionsViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentDeveloperOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which is null unless the app has set one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeveloperOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates fragment_developer_options into root when attachToRoot is true, otherwise uses root
    // only for layout params, and returns the binding created for the new view.
    return ViewDataBinding.<FragmentDeveloperOptionsBinding>inflateInternal(inflater, R.layout.fragment_developer_options, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDeveloperOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, through the component overload below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeveloperOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Without a parent the new view stays detached, and layout attributes that depend on a
    // container are not applied until it is added to one.
    return ViewDataBinding.<FragmentDeveloperOptionsBinding>inflateInternal(inflater, R.layout.fragment_developer_options, null, false, component);
  }

  public static FragmentDeveloperOptionsBinding bind(@NonNull View view) {
    // Binds a view already inflated from the layout, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDeveloperOptionsBinding bind(@NonNull View view, @Nullable Object component) {
    // Returns the binding for view; the cast assumes view is the root of
    // fragment_developer_options.
    return (FragmentDeveloperOptionsBinding)bind(component, view, R.layout.fragment_developer_options);
  }
}
