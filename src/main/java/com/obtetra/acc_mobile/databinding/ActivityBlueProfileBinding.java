/*
 * Gives typed access to the 27 views of the activity_blue_profile layout: a set of text views,
 * three card views with their inner relative layouts, several plain views, a space, an icon, and a
 * loading frame with a progress bar. ActivityBlueProfileBindingImpl builds an instance and hands
 * these views to the protected constructor. The static inflate and bind methods mirror those of
 * the other bindings. The overloads without a component fill in DataBindingUtil's default
 * component and reach ViewDataBinding with R.layout.activity_blue_profile.
 */
package com.obtetra.acc_mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.R;

public abstract class ActivityBlueProfileBinding extends ViewDataBinding {
  @NonNull
  public final TextView appVersion;

  /**
   * The three shadow fields, dividerLine1 and toolbarLayout are typed only as View, so callers get
   * no subclass-specific methods on them.
   */
  @NonNull
  public final View bottomshadow1;

  @NonNull
  public final View bottomshadow2;

  @NonNull
  public final View bottomshadow3;

  @NonNull
  public final TextView detailedInformation;

  @NonNull
  public final View dividerLine1;

  @NonNull
  public final TextView helloUser;

  @NonNull
  public final CardView helpLinks;

  @NonNull
  public final RelativeLayout helpLinksContainer;

  @NonNull
  public final ImageView iconArrow;

  @NonNull
  public final TextView lastSigned;

  /**
   * This loading frame and progressBar3 are separate fields, so showing or hiding one does not
   * affect the other.
   */
  @NonNull
  public final FrameLayout loadingState;

  @NonNull
  public final TextView orgName;

  @NonNull
  public final TextView orgTitle;

  @NonNull
  public final RelativeLayout organizationLayout;

  @NonNull
  public final ProgressBar progressBar3;

  @NonNull
  public final TextView region;

  @NonNull
  public final RelativeLayout regionLayout;

  @NonNull
  public final TextView regionTitle;

  /**
   * The binding's root, which the subclass fills from slot 0 of its mapped views.
   */
  @NonNull
  public final ConstraintLayout rootViewBlueProfile;

  @NonNull
  public final TextView signOut;

  @NonNull
  public final CardView signOutCardview;

  @NonNull
  public final CardView signinInfoCardview;

  @NonNull
  public final RelativeLayout signinInfoContainer;

  @NonNull
  public final Space space1;

  @NonNull
  public final View toolbarLayout;

  @NonNull
  public final TextView userEmail;

  /**
   * The view parameters follow the alphabetical order of the field names, not their order in the
   * layout. The subclass passes its mapped views positionally in this same order, so adding,
   * removing or renaming a view changes this list and the subclass call together. A mismatch shows
   * up as a ClassCastException or as a field pointing at the wrong view.
   */
  protected ActivityBlueProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView appVersion, View bottomshadow1, View bottomshadow2, View bottomshadow3,
      TextView detailedInformation, View dividerLine1, TextView helloUser, CardView helpLinks,
      RelativeLayout helpLinksContainer, ImageView iconArrow, TextView lastSigned,
      FrameLayout loadingState, TextView orgName, TextView orgTitle,
      RelativeLayout organizationLayout, ProgressBar progressBar3, TextView region,
      RelativeLayout regionLayout, TextView regionTitle, ConstraintLayout rootViewBlueProfile,
      TextView signOut, CardView signOutCardview, CardView signinInfoCardview,
      RelativeLayout signinInfoContainer, Space space1, View toolbarLayout, TextView userEmail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appVersion = appVersion;
    this.bottomshadow1 = bottomshadow1;
    this.bottomshadow2 = bottomshadow2;
    this.bottomshadow3 = bottomshadow3;
    this.detailedInformation = detailedInformation;
    this.dividerLine1 = dividerLine1;
    this.helloUser = helloUser;
    this.helpLinks = helpLinks;
    this.helpLinksContainer = helpLinksContainer;
    this.iconArrow = iconArrow;
    this.lastSigned = lastSigned;
    this.loadingState = loadingState;
    this.orgName = orgName;
    this.orgTitle = orgTitle;
    this.organizationLayout = organizationLayout;
    this.progressBar3 = progressBar3;
    this.region = region;
    this.regionLayout = regionLayout;
    this.regionTitle = regionTitle;
    this.rootViewBlueProfile = rootViewBlueProfile;
    this.signOut = signOut;
    this.signOutCardview = signOutCardview;
    this.signinInfoCardview = signinInfoCardview;
    this.signinInfoContainer = signinInfoContainer;
    this.space1 = space1;
    this.toolbarLayout = toolbarLayout;
    this.userEmail = userEmail;
  }

  @NonNull
  public static ActivityBlueProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is passed to the deprecated four-argument overload, so both paths
    // share one inflation call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBlueProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Whether the inflated root is attached to the given parent follows attachToRoot, and root may
    // be null.
    return ViewDataBinding.<ActivityBlueProfileBinding>inflateInternal(inflater, R.layout.activity_blue_profile, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityBlueProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBlueProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root
    // view to a hierarchy itself.
    return ViewDataBinding.<ActivityBlueProfileBinding>inflateInternal(inflater, R.layout.activity_blue_profile, null, false, component);
  }

  public static ActivityBlueProfileBinding bind(@NonNull View view) {
    // Binds a view already inflated from activity_blue_profile rather than creating new views.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityBlueProfileBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type for the activity_blue_profile layout id.
    return (ActivityBlueProfileBinding)bind(component, view, R.layout.activity_blue_profile);
  }
}
