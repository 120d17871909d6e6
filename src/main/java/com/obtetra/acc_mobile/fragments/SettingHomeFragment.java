/*
 * Drives the settings home screen, linking its rows and switches to values held by MainController
 * and Settings. onCreateView binds the view fields with ButterKnife. onActivityCreated then reads
 * the stored image qualities, attaches the listeners, fills the labels and sets the switches, in
 * that order. onResume refreshes the account row from the current profile and resets the tap
 * counter behind the hidden developer card. Quality rows open radio dialogs whose answers are
 * written back through MainController. Switch changes are saved by their listeners, and the host
 * activity is cast to SettingActivity to move between pages.
 */
package com.obtetra.acc_mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.BlueProfileActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.activities.SignInToBlueUsernameActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentAddGateway;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentRadio;
import com.obtetra.acc_mobile.utils.FirebaseUtils;
import com.obtetra.bluenetworkclient.Response.Profile;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingHomeFragment extends Fragment
{
    public static final String TAG = "SETTING_HOME_FRAGMENT";
    @BindView(R.id.fragment_settings_home_relativelayout_sign_into_blue)
    protected RelativeLayout mBlueAccountContainer;
    @BindView(R.id.fragment_settings_home_textview_sign_into_blue_title)
    protected TextView mBlueAccountTitle;
    @BindView(R.id.fragment_settings_home_textview_sign_into_blue_subtext)
    protected TextView mBlueAccountSubtext;
    @BindView(R.id.fragment_settings_home_relativelayout_add_gateway)
    protected RelativeLayout mLayoutAddGateway;
    @BindView(R.id.fragment_settings_home_relativelayout_gateways)
    protected RelativeLayout mLayoutGateways;
    @BindView(R.id.fragment_settings_home_relativelayout_wifi_quality)
    protected RelativeLayout mLayoutWifiQuality;
    @BindView(R.id.fragment_settings_home_relativelayout_cellular_quality)
    protected RelativeLayout mLayout3qQuality;
    @BindView(R.id.fragment_settings_home_relativelayout_prevent_screen_lock)
    protected RelativeLayout mLayoutPreventScreenLock;
    @BindView(R.id.fragment_settings_home_relativelayout_video_analytics_enable)
    protected RelativeLayout mLayoutVideoAnalytics;
    @BindView(R.id.fragment_settings_home_relativelayout_data_collection_enable)
    protected RelativeLayout mLayoutDataCollection;
    @BindView(R.id.fragment_settings_home_relativelayout_show_developer_options)
    protected RelativeLayout mDeveloperOption;
    @BindView(R.id.fragment_settings_home_relativelayout_show_advanced_options)
    protected RelativeLayout mAdvancedOptions;

    //Texview
    @BindView(R.id.fragment_settings_home_textview_quality_header)
    protected TextView mTextViewDisplayQuality;
    @BindView(R.id.fragment_settings_home_textview_wifi_quality_info_subtitle)
    protected TextView mTextViewWifiQuality;
    @BindView(R.id.fragment_settings_home_textview_cellular_quality_info_subtitle)
    protected TextView mTextViewCellularQuality;
    @BindView(R.id.fragment_settings_home_textview_data_collection_privacy_info)
    protected TextView mTextViewPrivacyInfo;
    @BindView(R.id.fragment_settings_home_textview_gateways_subtitle)
    protected TextView m_textViewGatewayCount;
    //Switch
    @BindView(R.id.fragment_settings_home_switch_data_collection_enable)
    protected SwitchCompat mSwitchDataCollection;
    @BindView(R.id.fragment_settings_home_switch_prevent_screen_lock)
    protected SwitchCompat mSwitchPreventScreenLock;
    @BindView(R.id.fragment_settings_home_switch_video_analytics_enable)
    protected SwitchCompat mSwitchVideoAnalytics;
    @BindView(R.id.fragment_settings_home_cardview_developer)
    protected CardView mLayoutDeveloperOptions;

    //PROPERTIES
    protected FragmentManager mFragmentManager;
    /**
     * Quality tags: 0 low, 1 auto, 2 high, as mapped by getQualityStringFromTag; both are kept in
     * step with MainController whenever a dialog is confirmed.
     */
    protected int mQualityWifi;
    protected int mQualityCellular;
    protected int mPushService;
    /**
     * Taps on the quality header since the last onResume; it unlocks the developer card on exactly
     * the twentieth tap.
     */
    protected int devOptionCount = 0;

    /**
     * Required empty public constructor
     */
    public SettingHomeFragment()
    {
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Declares that this fragment takes part in the host's options menu.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_settings_home, container, false );
        // Fills every @BindView field from the inflated view, so no bound field may be used before
        // this returns.
        ButterKnife.bind( this, view );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // Keeps this instance, and so the quality fields and tap counter, across configuration
        // changes of the host.
        setRetainInstance( true );

        //PROPERTIES DEFAULTS
        final Activity activity = this.getActivity();
        mFragmentManager = getChildFragmentManager();
        mQualityWifi = MainController.Companion.getInstance().getImageQualityWifi();
        mQualityCellular = MainController.Companion.getInstance().getImageQualityCellular();
        mPushService = MainController.Companion.getInstance().getPushServiceUrl();

        // The developer card starts visible only if MainController says to always show it;
        // otherwise it stays hidden until the tap sequence reveals it.
        mLayoutDeveloperOptions.setVisibility( MainController.Companion.getInstance().getAlwaysShowDeveloperOptions() ? View.VISIBLE : View.GONE );

        //IMPLEMENTATION
        configureListeners( activity );
        mTextViewWifiQuality.setText( getQualityStringFromTag( mQualityWifi ) );
        mTextViewCellularQuality.setText( getQualityStringFromTag( mQualityCellular ) );
        updateSiteCount();

        mSwitchDataCollection.setChecked( Settings.getDataCollectionEnable( activity ) );
        mSwitchVideoAnalytics.setChecked( Settings.getVideoAnalyticsEnable( activity ) );
        mSwitchPreventScreenLock.setChecked( Settings.getPreventScreenLock( activity ) );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resetting here means the twenty header taps must all happen within one visit to the
        // screen.
        devOptionCount = 0;
        // With no profile, the row invites sign-in and its subtext is hidden; with a profile, the
        // row shows the name and a three-line summary.
        if( MainController.Companion.getInstance().getBlueProfile().getProfileInfo() == null )
        {
            mBlueAccountTitle.setText( getString( R.string.blue_settings_sign_into_blue ) );
            mBlueAccountSubtext.setText( "" );
            mBlueAccountSubtext.setVisibility( View.GONE );
        }
        else
        {
            Profile profile = MainController.Companion.getInstance().getBlueProfile().getProfileInfo();
            // First and last name are joined with nothing between them, so "Ann" and "Lee" show as
            // "AnnLee".
            String profileName = profile.getFirstName() + profile.getLastName();
            String email = profile.getEmailAddress();

            // Uses the current deployment only when deployment info exists; otherwise it shows
            // "USA".
            String deploymentName = MainController.Companion.getInstance().getBlueProfile().getDeploymentInfo() != null
                    ? MainController.Companion.getInstance().getBlueProfile().getCurrentDeployment()
                    : "USA";

            String profileInfo = email + "\n" + MainController.Companion.getInstance().getBlueProfile().getOrganization().getName() + "\n" + deploymentName;
            mBlueAccountSubtext.setVisibility( View.VISIBLE );

            mBlueAccountTitle.setText( profileName );
            mBlueAccountSubtext.setText( profileInfo );
        }
    }

    /**
     * Shows the total site count from MainController as the gateways row subtitle; it is public so
     * that other code can refresh the count after sites change.
     */
    public void updateSiteCount()
    {
        m_textViewGatewayCount.setText( String.valueOf(MainController.Companion.getInstance().getAllSiteCount()) );
    }

    /**
     * Opens the add-gateway dialog on the child fragment manager, so the dialog belongs to this
     * fragment rather than to the activity.
     */
    public void showAddGatewayDialog()
    {
        final FragmentManager fragmentManager = this.getChildFragmentManager();
        final DialogFragmentAddGateway dialog = DialogFactory.getDialogFragmentAddGateway();
        // On confirm, the dialog shows its progress state and the address and port go to
        // MainController. The dialog is then dismissed, and the added toast appears once
        // addGatewayWithIp returns.
        dialog.setOnPositiveListener( data -> {
            String ip = data.ip;
            String port = data.port;
            dialog.switchToShowProgressBarState();
            MainController.Companion.getInstance().addGatewayWithIp( ip, port );
            dialog.dismiss();
            Toast toast = Toast.makeText(getActivity(),
                    getString( R.string.settings_gateway_dialog_address_added ),
                    Toast.LENGTH_SHORT);
            toast.show();
        } );
        // Cancel and dismiss need no extra work here, so both listeners are empty.
        dialog.setOnNegativeListener( ( error ) -> {

        } );
        dialog.setOnDismissListener( () -> {

        } );
        dialog.show( fragmentManager, "DIALOG_FRAGMENT_ADD_GATEWAY" );
    }

    public void updateGatewayListDataFromCatalog()
    {
        // Asks MainController to fetch all gateways and servers; nothing from the call is used
        // here.
        MainController.Companion.getInstance().getAllGatewaysAndServers();
    }

    private void configureListeners( final Activity activity )
    {
        // The profile is checked at click time, so a signed-in user goes to the profile screen and
        // anyone else to the username sign-in screen.
        mBlueAccountContainer.setOnClickListener( v -> {
            if ( MainController.Companion.getInstance().getBlueProfile().getProfileInfo() != null )
                    startActivity( new Intent(getActivity(), BlueProfileActivity.class) );
            else
                    startActivity( new Intent(getActivity(), SignInToBlueUsernameActivity.class) );
        } );

        mLayoutAddGateway.setOnClickListener( v -> showAddGatewayDialog() );

        // Casts the host without checking it, so this fragment must be hosted by a SettingActivity
        // for this row to work.
        mLayoutGateways.setOnClickListener( v -> ((SettingActivity)activity).navToSiteFragmentPage() );

        mTextViewDisplayQuality.setOnClickListener( view -> {
            devOptionCount ++;
            // Example: with wifi quality 0 (low) and cellular 2 (high), the twentieth tap shows
            // the card. Later taps do nothing, because the count must equal 20, and a new count
            // begins at the next onResume.
            if ( devOptionCount == 20 && mQualityWifi == 0 && mQualityCellular == 2 ) {
                mLayoutDeveloperOptions.setVisibility( View.VISIBLE );
            }
        } );

        mLayoutWifiQuality.setOnClickListener( view -> {
            // The dialog opens with the current wifi quality pre-selected. On confirm, the chosen
            // index is turned back into a tag, stored in MainController, shown in the row label,
            // and the dialog is closed.
            final DialogFragmentRadio dialog = DialogFactory.getDialogFragmentRadio( getContext(), DialogFactory.RadioDialogType._WIFI,
                    getIndexFromQuality( mQualityWifi ) );

            dialog.setOnPositiveListener( response -> {
                mQualityWifi = getQualityFromIndex( response );
                MainController.Companion.getInstance().setImageQualityWifi( mQualityWifi );
                mTextViewWifiQuality.setText( getQualityStringFromTag( mQualityWifi ) );
                dialog.dismiss();
            });
            dialog.show( mFragmentManager, "DIALOG_FRAGMENT_RADIO" );
        });

        mLayout3qQuality.setOnClickListener( view -> {
            // Same flow as the wifi row, but it reads and writes the cellular quality and labels
            // the cellular row.
            final DialogFragmentRadio dialog = DialogFactory.getDialogFragmentRadio( getContext(), DialogFactory.RadioDialogType._CELLULAR,
                    getIndexFromQuality( mQualityCellular ) );

            dialog.setOnPositiveListener( response -> {
                mQualityCellular = getQualityFromIndex( response );
                MainController.Companion.getInstance().setImageQualityCellular( mQualityCellular );
                mTextViewCellularQuality.setText( getQualityStringFromTag( mQualityCellular ) );
                dialog.dismiss();
            });
            // Both quality dialogs use the same tag on the same child manager.
            dialog.show( mFragmentManager, "DIALOG_FRAGMENT_RADIO" );
        });

        mLayoutPreventScreenLock.setOnClickListener( view -> {
            // Tapping the row toggles the switch, which runs the switch's listener, so row and
            // switch share one saving path.
            mSwitchPreventScreenLock.toggle();
        });

        mSwitchPreventScreenLock.setOnCheckedChangeListener( ( compoundButton, b ) ->
                MainController.Companion.getInstance().setPreventScreenLock( b ) );

        mLayoutVideoAnalytics.setOnClickListener( view -> {
            mSwitchVideoAnalytics.toggle();
        } );

        mSwitchVideoAnalytics.setOnCheckedChangeListener( ( compoundButton, b ) ->
                MainController.Companion.getInstance().setVideoAnalyticsEnabled( b ) );

        mLayoutDataCollection.setOnClickListener( v -> {
            mSwitchDataCollection.toggle();
        });

        // Reads isChecked, which equals b here. The choice goes to Firebase analytics and to
        // Settings, and Firebase is initialised and collection started only when the switch is
        // turned on; turning it off only updates the flag and the stored setting.
        mSwitchDataCollection.setOnCheckedChangeListener( ( compoundButton, b ) ->
        {
            FirebaseUtils.setFirebaseAnalyticsEnable( mSwitchDataCollection.isChecked() );
            Settings.setDataCollectionEnable( activity, mSwitchDataCollection.isChecked() );
            if ( mSwitchDataCollection.isChecked() )
            {
                MainController.Companion.getInstance().firebaseInit();
                MainController.Companion.getInstance().firebaseCollect();
            }
        } );

        mTextViewPrivacyInfo.setOnClickListener( v -> {
            // These three rows check the host type before casting, so they do nothing when the
            // host is not a SettingActivity.
            if ( activity != null && (activity instanceof SettingActivity) )
                ((SettingActivity)activity).navToTermsAndCondition();
        } );

        mDeveloperOption.setOnClickListener( v -> {
            if ( activity != null && (activity instanceof SettingActivity) )
                ((SettingActivity)activity).navToDeveloperOptionsFragmentPage();
        } );

        mAdvancedOptions.setOnClickListener( v -> {
            if ( activity != null && (activity instanceof SettingActivity) )
                ((SettingActivity)activity).navToAdvancedOptionsFragmentPage();
        } );
    }

    /**
     * Maps a quality tag to its label: 0 low, 1 auto, 2 high; any other tag returns null.
     */
    private String getQualityStringFromTag( int tag )
    {
        switch( tag )
        {
            case ( 0 ):
                return getString( R.string.settings_home_stream_quality_low );

            case ( 1 ):
                return getString( R.string.settings_home_stream_quality_auto );

            case ( 2 ):
                return getString( R.string.settings_home_stream_quality_high );

            default:
                return null;
        }
    }

    /**
     * Maps tags 0, 1 and 2 to the same radio index; any other value, such as 5, falls back to
     * index 0.
     */
    private int getIndexFromQuality( int quality )
    {
        int index = 0;
        switch( quality )
        {
            case ( 0 ):
                index = 0;
                break;

            case ( 1 ):
                index = 1;
                break;

            case ( 2 ):
                index = 2;
                break;

            default:
                break;
        }

        return index;
    }

    /**
     * Inverse of getIndexFromQuality: indexes 0 to 2 map to themselves, and any other index gives
     * quality 0.
     */
    private int getQualityFromIndex( int index )
    {
        int quality = 0;
        switch( index )
        {
            case ( 0 ):
                quality = 0;
                break;

            case ( 1 ):
                quality = 1;
                break;

            case ( 2 ):
                quality = 2;
                break;

            default:
                break;
        }

        return quality;
    }
}
