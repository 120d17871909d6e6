/*
 * Declares the data binding for one camera card in a selection list: nine view fields plus two
 * bindable variables, the CameraDisplayable shown and the CameraSelectionViewModel that handles
 * it. The setters are abstract so the subclass can mark its dirty flags and schedule a rebind. The
 * getters here just read the protected fields. Static inflate and bind overloads obtain instances
 * for R.layout.viewholder_camera, using DataBindingUtil's default component when none is passed.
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
import com.obtetra.acc_mobile.bindings.CameraDisplayable;
import com.obtetra.acc_mobile.viewModels.CameraSelectionViewModel;

public abstract class ViewholderCameraBinding extends ViewDataBinding {
  /**
   * The card is the layout's root view; its alpha and clickability follow the selection state when
   * bindings run.
   */
  @NonNull
  public final CardView cameraItemCardView;

  @NonNull
  public final ConstraintLayout cameraItemImageviewThumbnailContainer;

  @NonNull
  public final ImageView cardCameraImageviewThumbnail;

  @NonNull
  public final TextView cardCameraTextviewDescription;

  @NonNull
  public final TextView cardCameraTextviewLocation;

  @NonNull
  public final TextView cardCameraTextviewSiteName;

  @NonNull
  public final TextView cardCameraTextviewTitle;

  @NonNull
  public final ConstraintLayout contentContainer;

  /**
   * Although it is a TextView, this acts as the selection badge: its text is the camera's
   * selection order, and its background switches between checked and unchecked drawables.
   */
  @NonNull
  public final TextView selectedButton;

  /**
   * Only the subclass's setCamera writes this, so getCamera returns the most recent value set, or
   * null before any set.
   */
  @Bindable
  protected CameraDisplayable mCamera;

  @Bindable
  protected CameraSelectionViewModel mViewModel;

  /**
   * _localFieldCount tells ViewDataBinding how many observable slots to track; the camera card
   * passes five, one per observable field it watches.
   */
  protected ViewholderCameraBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cameraItemCardView, ConstraintLayout cameraItemImageviewThumbnailContainer,
      ImageView cardCameraImageviewThumbnail, TextView cardCameraTextviewDescription,
      TextView cardCameraTextviewLocation, TextView cardCameraTextviewSiteName,
      TextView cardCameraTextviewTitle, ConstraintLayout contentContainer,
      TextView selectedButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cameraItemCardView = cameraItemCardView;
    this.cameraItemImageviewThumbnailContainer = cameraItemImageviewThumbnailContainer;
    this.cardCameraImageviewThumbnail = cardCameraImageviewThumbnail;
    this.cardCameraTextviewDescription = cardCameraTextviewDescription;
    this.cardCameraTextviewLocation = cardCameraTextviewLocation;
    this.cardCameraTextviewSiteName = cardCameraTextviewSiteName;
    this.cardCameraTextviewTitle = cardCameraTextviewTitle;
    this.contentContainer = contentContainer;
    this.selectedButton = selectedButton;
  }

  /**
   * Implementations must store the value in mCamera and request a rebind; assigning mCamera
   * directly sets no dirty flag and so does not refresh the views.
   */
  public abstract void setCamera(@Nullable CameraDisplayable camera);

  @Nullable
  public CameraDisplayable getCamera() {
    return mCamera;
  }

  /**
   * Like setCamera, this must mark the binding dirty as well as store mViewModel, since clicks and
   * the search-text reads go through the stored view model.
   */
  public abstract void setViewModel(@Nullable CameraSelectionViewModel viewModel);

  @Nullable
  public CameraSelectionViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ViewholderCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewholderCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewholderCameraBinding>inflateInternal(inflater, R.layout.viewholder_camera, root, attachToRoot, component);
  }

  @NonNull
  public static ViewholderCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewholderCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The card is inflated detached, so the caller must add getRoot() to a parent itself.
    return ViewDataBinding.<ViewholderCameraBinding>inflateInternal(inflater, R.layout.viewholder_camera, null, false, component);
  }

  public static ViewholderCameraBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewholderCameraBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of a viewholder_camera layout; the cast assumes ViewDataBinding
    // created this binding type for that layout id.
    return (ViewholderCameraBinding)bind(component, view, R.layout.viewholder_camera);
  }
}
