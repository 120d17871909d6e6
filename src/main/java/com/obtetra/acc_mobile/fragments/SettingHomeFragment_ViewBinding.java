/*
 * Connects SettingHomeFragment's annotated view fields to the views in an inflated layout and
 * clears them again. The constructor looks up each required view by id and assigns it, with its
 * expected type, into the fragment's fields. unbind sets the same fields back to null and drops
 * the fragment reference. Binding happens once per binder, and unbind can run only once after it.
 * The fields are protected and this class sits in the same package, which is what lets it write
 * them directly.
 */
package com.obtetra.acc_mobile.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtetra.acc_mobile.R;

public class SettingHomeFragment_ViewBinding implements Unbinder
{
  /**
   * The fragment being bound; it is set to null by unbind, which marks the bindings as cleared.
   */
  private SettingHomeFragment target;

  /**
   * ButterKnife.bind in the fragment's onCreateView leads here, with source as the inflated root
   * view in which every id is looked up.
   */
  public SettingHomeFragment_ViewBinding(SettingHomeFragment target, View source) {
    this.target = target;

    // Each lookup requires the view to exist under that id and to have the given type. The quoted
    // text names the field in the error raised when either check fails.
    target.mBlueAccountContainer = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_sign_into_blue, "field 'mBlueAccountContainer'", RelativeLayout.class);
    target.mBlueAccountTitle = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_sign_into_blue_title, "field 'mBlueAccountTitle'", TextView.class);
    target.mBlueAccountSubtext = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_sign_into_blue_subtext, "field 'mBlueAccountSubtext'", TextView.class);
    target.mLayoutAddGateway = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_add_gateway, "field 'mLayoutAddGateway'", RelativeLayout.class);
    target.mLayoutGateways = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_gateways, "field 'mLayoutGateways'", RelativeLayout.class);
    target.mLayoutWifiQuality = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_wifi_quality, "field 'mLayoutWifiQuality'", RelativeLayout.class);
    target.mLayout3qQuality = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_cellular_quality, "field 'mLayout3qQuality'", RelativeLayout.class);
    target.mTextViewDisplayQuality = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_quality_header, "field 'mTextViewDisplayQuality'", TextView.class);
    target.mTextViewWifiQuality = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_wifi_quality_info_subtitle, "field 'mTextViewWifiQuality'", TextView.class);
    target.mTextViewCellularQuality = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_cellular_quality_info_subtitle, "field 'mTextViewCellularQuality'", TextView.class);
    target.m_textViewGatewayCount = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_gateways_subtitle, "field 'm_textViewGatewayCount'", TextView.class);
    target.mLayoutDataCollection = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_data_collection_enable, "field 'mLayoutDataCollection'", RelativeLayout.class);
    target.mSwitchDataCollection = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_switch_data_collection_enable, "field 'mSwitchDataCollection'", SwitchCompat.class);
    target.mTextViewPrivacyInfo = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_textview_data_collection_privacy_info, "field 'mTextViewPrivacyInfo'", TextView.class);
    target.mLayoutPreventScreenLock = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_prevent_screen_lock, "field 'mLayoutPreventScreenLock'", RelativeLayout.class);
    target.mLayoutVideoAnalytics = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_video_analytics_enable, "field 'mLayoutVideoAnalytics'", RelativeLayout.class);
    target.mSwitchPreventScreenLock = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_switch_prevent_screen_lock, "field 'mSwitchPreventScreenLock'", SwitchCompat.class);
    target.mSwitchVideoAnalytics = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_switch_video_analytics_enable, "field 'mSwitchVideoAnalytics'", SwitchCompat.class);
    // The developer card is the one field looked up as a CardView; the rest are layouts, text
    // views and switches.
    target.mLayoutDeveloperOptions = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_cardview_developer, "field 'mLayoutDeveloperOptions'", CardView.class);
    target.mDeveloperOption = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_show_developer_options, "field 'mDeveloperOption'", RelativeLayout.class);
    target.mAdvancedOptions = Utils.findRequiredViewAsType(source, R.id.fragment_settings_home_relativelayout_show_advanced_options, "field 'mAdvancedOptions'", RelativeLayout.class);
  }

  /**
   * Releases the views so that the fragment holds no references to them after the binding ends.
   */
  @Override
  public void unbind() {
    SettingHomeFragment target = this.target;
    // A second call finds the target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later call fails at the check
    // above.
    this.target = null;

    // Clears the same fields, in the same order, that the constructor assigned.
    target.mBlueAccountContainer = null;
    target.mBlueAccountTitle = null;
    target.mBlueAccountSubtext = null;
    target.mLayoutAddGateway = null;
    target.mLayoutGateways = null;
    target.mLayoutWifiQuality = null;
    target.mLayout3qQuality = null;
    target.mTextViewDisplayQuality = null;
    target.mTextViewWifiQuality = null;
    target.mTextViewCellularQuality = null;
    target.m_textViewGatewayCount = null;
    target.mLayoutDataCollection = null;
    target.mSwitchDataCollection = null;
    target.mTextViewPrivacyInfo = null;
    target.mLayoutPreventScreenLock = null;
    target.mLayoutVideoAnalytics = null;
    target.mSwitchPreventScreenLock = null;
    target.mSwitchVideoAnalytics = null;
    target.mLayoutDeveloperOptions = null;
    target.mDeveloperOption = null;
    target.mAdvancedOptions = null;
  }
}
