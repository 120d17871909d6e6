/*
 * Gives typed access to nine views of the activity_root layout: a drawer layout, an app bar, a
 * drawer header frame, a navigation list, a coordinator content area, a drawer panel, a plain
 * view, a tab layout and a NonSwipeableViewPager. Several field names do not match their declared
 * types, so a maintainer should trust the type, not the name. The static inflate and bind methods
 * mirror the other bindings. The overloads without a component use DataBindingUtil's default
 * component, and all reach ViewDataBinding with R.layout.activity_root.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.NonSwipeableViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public abstract class ActivityRootBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout activityRootDrawerlayout;

  /**
   * Despite the FrameLayout in its name, this field is an AppBarLayout.
   */
  @NonNull
  public final AppBarLayout activityRootFramelayoutContainer;

  /**
   * Despite the LinearLayout in its name, this field is a FrameLayout.
   */
  @NonNull
  public final FrameLayout activityRootLinearlayoutDrawerHeaderContainer;

  @NonNull
  public final ListView activityRootListviewDrawerNavigation;

  /**
   * Despite the RelativeLayout in its name, this field is a CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout activityRootRelativelayoutContent;

  @NonNull
  public final RelativeLayout activityRootRelativelayoutDrawer;

  /**
   * Typed only as View, so callers get no subclass-specific methods on it.
   */
  @NonNull
  public final View noGatewayId;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final NonSwipeableViewPager viewpager;

  /**
   * The view parameters follow the alphabetical order of the field names. A concrete subclass must
   * pass its views positionally in this same order, so adding or renaming a view changes both.
   */
  protected ActivityRootBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout activityRootDrawerlayout, AppBarLayout activityRootFramelayoutContainer,
      FrameLayout activityRootLinearlayoutDrawerHeaderContainer,
      ListView activityRootListviewDrawerNavigation,
      CoordinatorLayout activityRootRelativelayoutContent,
      RelativeLayout activityRootRelativelayoutDrawer, View noGatewayId, TabLayout tabs,
      NonSwipeableViewPager viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activityRootDrawerlayout = activityRootDrawerlayout;
    this.activityRootFramelayoutContainer = activityRootFramelayoutContainer;
    this.activityRootLinearlayoutDrawerHeaderContainer = activityRootLinearlayoutDrawerHeaderContainer;
    this.activityRootListviewDrawerNavigation = activityRootListviewDrawerNavigation;
    this.activityRootRelativelayoutContent = activityRootRelativelayoutContent;
    this.activityRootRelativelayoutDrawer = activityRootRelativelayoutDrawer;
    this.noGatewayId = noGatewayId;
    this.tabs = tabs;
    this.viewpager = viewpager;
  }

  @NonNull
  public static ActivityRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Whether the inflated root is attached to the given parent follows attachToRoot, and root may
    // be null.
    return ViewDataBinding.<ActivityRootBinding>inflateInternal(inflater, R.layout.activity_root, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root
    // view to a hierarchy itself.
    return ViewDataBinding.<ActivityRootBinding>inflateInternal(inflater, R.layout.activity_root, null, false, component);
  }

  public static ActivityRootBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityRootBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view already inflated from activity_root and casts the result to this type.
    return (ActivityRootBinding)bind(component, view, R.layout.activity_root);
  }
}
