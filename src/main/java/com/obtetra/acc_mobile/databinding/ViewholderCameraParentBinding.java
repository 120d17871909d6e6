/*
 * Declares the typed binding for the viewholder_camera_parent layout: five view references fixed
 * at construction, two bindable variables, and static factories that either inflate that layout or
 * attach to an existing view tree. Both paths return this abstract type, and its concrete subclass
 * supplies the setters and the logic that copies variable values into the views. Each getter
 * returns whatever the last setter stored, so it is null until a setter has been called.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.bindings.CameraParentDisplayable;
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel;

public abstract class ViewholderCameraParentBinding extends ViewDataBinding {
  @NonNull
  public final ImageView arrow;

  @NonNull
  public final TextView cameraGroupTitle;

  @NonNull
  public final CardView cardCameraCardview;

  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final View divider;

  /**
   * Only the subclass setter writes this field, and getViewModel returns it unchanged.
   */
  @Bindable
  protected CameraSelectionViewModel mViewModel;

  @Bindable
  protected CameraParentDisplayable mCameraParent;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass registers. The
   * view arguments arrive already located in the inflated tree, and each is stored once in its
   * final field.
   */
  protected ViewholderCameraParentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrow, TextView cameraGroupTitle, CardView cardCameraCardview,
      ConstraintLayout contentContainer, View divider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrow = arrow;
    this.cameraGroupTitle = cameraGroupTitle;
    this.cardCameraCardview = cardCameraCardview;
    this.contentContainer = contentContainer;
    this.divider = divider;
  }

  public abstract void setViewModel(@Nullable CameraSelectionViewModel viewModel);

  @Nullable
  public CameraSelectionViewModel getViewModel() {
    return mViewModel;
  }

  public abstract void setCameraParent(@Nullable CameraParentDisplayable CameraParent);

  @Nullable
  public CameraParentDisplayable getCameraParent() {
    return mCameraParent;
  }

  @NonNull
  public static ViewholderCameraParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the process-wide default component, so this is the overload to use when no custom
    // component is configured.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderCameraParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Standard LayoutInflater rules apply. With attachToRoot false the parent only supplies layout
    // parameters; with true the new tree is added to the parent.
    return ViewDataBinding.<ViewholderCameraParentBinding>inflateInternal(inflater, R.layout.viewholder_camera_parent, root, attachToRoot, component);
  }

  @NonNull
  public static ViewholderCameraParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderCameraParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the returned root carries no container layout
    // parameters until a caller adds it somewhere.
    return ViewDataBinding.<ViewholderCameraParentBinding>inflateInternal(inflater, R.layout.viewholder_camera_parent, null, false, component);
  }

  @NonNull
  public static ViewholderCameraParentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewholderCameraParentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when the view's tree was inflated from viewholder_camera_parent, because
    // the lookup is keyed by that layout id.
    return (ViewholderCameraParentBinding)bind(component, view, R.layout.viewholder_camera_parent);
  }
}
