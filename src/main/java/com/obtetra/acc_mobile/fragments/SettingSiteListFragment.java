/*
 * Shows the settings list of sites, split into a connected section for authenticated sites and a
 * disconnected section for the rest, with pull-to-refresh, a filter bottom sheet and tap actions
 * to log in to or out of a site. Sorting and filtering run on the controller's cached executor,
 * and the results are published on the UI thread into two lists that the adapter reads. The
 * isSorting and shouldUpdatelist flags fold any request made while a sort is running into one
 * follow-up run. The adapter maps flat positions onto header, item, divider and tooltip rows,
 * working each one out from the two list sizes. The view must exist before a sort result arrives,
 * because the UI-thread callback touches the adapter, the recycler view and the empty-state view.
 */
package com.obtetra.acc_mobile.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSiteFilter;
import com.obtetra.acc_mobile.commons.dialog.BottomSheetSiteFilterListener;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentLoginSite;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentLogoutSite;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingSiteListFragment extends Fragment {
    /* State */
    private ArrayList<Site> mDisconnectedSite;
    /**
     * Both lists are replaced, never mutated in place, and only on the UI thread. Connected holds
     * the authenticated sites and disconnected holds every other site, each sorted and filtered.
     * Every adapter position is derived from their sizes.
     */
    private ArrayList<Site> mConnectedSite;
    private BottomSheetSiteFilter.SiteFilter mFilter;

    /**
     * isSorting is true from the moment a sort is queued until its result is published;
     * shouldUpdatelist records that another request arrived in the meantime.
     */
    private boolean isSorting, shouldUpdatelist;

    /**
     * Built in onCreateView. The filter listener checks it for null before dismissing it.
     */
    private BottomSheetSiteFilter mBottomSheetSiteFilter;


    /* UI */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mEditAddressesButton;
    private SiteListAdapter mSiteListAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Holds the layout manager's scroll state between restore and the next data update, which
     * applies it once and then clears it.
     */
    private Parcelable mLinearLayoutManagerSavedState;
    private FrameLayout mNoSiteEmptyState;
    private Activity mActivity;


    /**
     * Construct a static {@link SettingSiteListFragment} instance.
     * @return a {@link SettingSiteListFragment} instance.
     */
    public static SettingSiteListFragment newInstance() {
        SettingSiteListFragment fragment = new SettingSiteListFragment();
        // An empty bundle is attached so the getArguments() call in onCreate returns a Bundle
        // rather than null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The adapter has to exist before onCreateView, because configureRecyclerView attaches it
        // to the recycler view.
        commonInit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflator,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View view = inflator.inflate(R.layout.fragment_setting_site_list, container , false);

        mRecyclerView = view.findViewById(R.id.site_recycler_view);
        mSwipeRefreshLayout = view.findViewById(R.id.fragment_settings_sitelist_swipe_refresh_layout);
        mEditAddressesButton = view.findViewById(R.id.fragment_settings_site_list_edit_addresses);
        mNoSiteEmptyState = view.findViewById(R.id.empty_state_no_connected_gateway);
        // The filter goes back to NONE each time the view is built, so the first sort after view
        // creation shows every site.
        mFilter = BottomSheetSiteFilter.SiteFilter.NONE; //default filter.
        // Uses getActivity(), so this needs the fragment to be attached, which is true during
        // onCreateView.
        mBottomSheetSiteFilter = configureBottomSheetSiteFilter();

        configureRecyclerView(mRecyclerView);
        configureSwipeRefreshLayout(mSwipeRefreshLayout);
        configureButton(mEditAddressesButton);
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Casts the host to SettingActivity, so the fragment may only be hosted there.
     */
    private void configureButton(Button mEditAddressesButton){
        mEditAddressesButton.setOnClickListener(
                view -> {
                    ((SettingActivity)mActivity).navToGatewayFragmentPage();
                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that background callbacks can reach the UI thread; they copy it into a local and
        // skip their work once onDetach has set it to null.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume asks the controller to reload gateways and servers.
        updateGatewayListDataFromCatalog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved layout state should be assigned here.
            mLinearLayoutManagerSavedState =
                    savedInstanceState.getParcelable("SAVED_LINEARLAYOUT_MANAGER");
        }

        // The fragment instance, and with it the site lists and the adapter, survives
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current scroll position so that updateDataSource can restore it after
        // recreation.
        mLinearLayoutManagerSavedState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("SAVED_LINEARLAYOUT_MANAGER", mLinearLayoutManagerSavedState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_camera_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // Passes the active filter to the sheet; picking a value there goes through
            // configureSiteFilterListener.
            mBottomSheetSiteFilter.show(mFilter);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Must be called on the UI thread, because the flags are only read and written there. If a
     * sort is already queued, the call only marks a rerun; otherwise it queues a new sort on the
     * cached executor.
     */
    public void updateListDataSite(){
        if(isSorting){
            // A sort is running; it re-runs once it finishes.
            shouldUpdatelist = true;
        } else {
            isSorting = true;
            MainController.Companion.getInstance().getExecutorServiceCacheThread().execute(configSortSiteRunnable());
        }
    }


    public void updateGatewayListDataFromCatalog(){
        MainController.Companion.getInstance().getAllGatewaysAndServers();
    }


    /**
     * Builds the sort job. It reads every site synchronously, splits them by status, sorts each
     * part by Site's natural ordering, applies mFilter and publishes the result on the UI thread.
     */
    private Runnable configSortSiteRunnable(){
        return () -> {
            ArrayList<Site> enabledSite = new ArrayList<>();
            ArrayList<Site> disabledSite = new ArrayList<>();
            List<Site> sites = MainController.Companion.getInstance().getAllSitesSync();
            for (Site site : sites){
                Site.SiteStatus status = site.getStatus();
                // Only the two authenticated statuses count as connected. Sites with any other
                // status, null included, go to the disconnected part.
                if(status == Site.SiteStatus.AUTHENTICATED || status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION)
                    enabledSite.add(site);
                else disabledSite.add(site);
            }
            Collections.sort(enabledSite);
            Collections.sort(disabledSite);

            // BLUE_SITE keeps sites whose selected gateway resolves to a WEBRTC gateway,
            // ADDRESS_SITE keeps all the others, and NONE keeps everything. For example, a site
            // with no selected gateway is treated as non-WEBRTC, so it survives ADDRESS_SITE but
            // is dropped by BLUE_SITE.
            List<Site> filteredConnectedSite = Stream.of(enabledSite)
                    .filter( x -> {
                        boolean webRtcGatewaySiteConfigured = false;
                        if(x.getGatewaySelected()!=null && MainController.Companion.getInstance().getGateway(x.getGatewaySelected())!= null)
                            webRtcGatewaySiteConfigured = MainController.Companion.getInstance().getGateway(x.getGatewaySelected()).getConnectiontype() == Gateway.ConnectionType.WEBRTC;

                        switch (mFilter) {
                            case BLUE_SITE: {
                                return webRtcGatewaySiteConfigured;
                            }
                            case ADDRESS_SITE: {
                                return !webRtcGatewaySiteConfigured;
                            }
                            default: {
                                return true;
                            }
                        }
                    }
                    ).collect(Collectors.toList());

            // Applies the same filter rule to the disconnected part, so both sections always
            // follow the same filter.
            List<Site> filteredDisconnectedSite = Stream.of(disabledSite)
                    .filter( x -> {
                        boolean webRtcGatewaySiteConfigured = false;
                        if(x.getGatewaySelected()!=null && MainController.Companion.getInstance().getGateway(x.getGatewaySelected())!= null)
                            webRtcGatewaySiteConfigured = MainController.Companion.getInstance().getGateway(x.getGatewaySelected()).getConnectiontype() == Gateway.ConnectionType.WEBRTC;

                        switch (mFilter) {
                            case BLUE_SITE: {
                                return webRtcGatewaySiteConfigured;
                            }
                            case ADDRESS_SITE: {
                                return !webRtcGatewaySiteConfigured;
                            }
                            default: {
                                return true;
                            }
                        }
                    }
                    ).collect(Collectors.toList());

            //ensure we run in MainThread.
            Activity activity = mActivity;
            // The fragment may have been detached while the sort ran. In that case nothing is
            // published and only the running flag is reset.
            if(activity!=null) {
                activity.runOnUiThread(() -> {
                    // Copies the results into fresh lists that only the UI thread touches; the
                    // adapter then redraws from their sizes.
                    mConnectedSite = new ArrayList<>(filteredConnectedSite);
                    mDisconnectedSite = new ArrayList<>(filteredDisconnectedSite);

                    mSiteListAdapter.updateDataSource();

                    // If another update was requested during this sort, a new sort is queued and
                    // isSorting stays true. This way the latest filter and site data are always
                    // applied, without two sorts running at once.
                    if (shouldUpdatelist) {
                        shouldUpdatelist = false;
                        MainController.Companion.getInstance().getExecutorServiceCacheThread().execute(configSortSiteRunnable());
                    } else isSorting = false;
                });
            } else {
                // Clears the flag on the main looper, so the flag is still written only on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> isSorting = false);
            }
        };
    }

    /**
     * The controller refresh runs on a new thread. Its completion callback moves back to the UI
     * thread to stop the spinner, and it does nothing if the fragment has been detached by then.
     */
    private void handlePullToRefresh() {

        new Thread(() ->{
            MainController.Companion.getInstance().refreshGatewaysAndSites((Void)->{
                //can check for error Status
                Activity activity = mActivity;
                if(activity!=null) {
                    activity.runOnUiThread(()->{
                        mSwipeRefreshLayout.setRefreshing(false);// update UI accordingly to the result
                    });
                }
            });
        }).start();
    }

    /**
     * Resets the lists and flags so that the adapter reports a valid, empty layout before any sort
     * has run.
     */
    private void commonInit() {
        //Init adapter
        mSiteListAdapter = new SiteListAdapter(configureOnSiteClickListener()); //create an empty adapter for recyclerview
        mConnectedSite = new ArrayList<>();
        mDisconnectedSite = new ArrayList<>();
        isSorting = false;
        shouldUpdatelist = false;
        setHasOptionsMenu(true);
    }

    /**
     * Builds the click handler shared by every site card: a tap on the row logs the site out or
     * opens the login dialog, depending on its status, and the info button opens the site detail
     * page.
     */
    private OnSiteClickListener configureOnSiteClickListener() {
        return new OnSiteClickListener() {
            @Override
            public void onSiteClick(Site site, boolean isConnectedSite, int itemIndex) {
                Site.SiteStatus status = site.getStatus();
                boolean isWebRtcGateway = false;
                // Looks up the selected gateway only when one is set and the controller knows it;
                // otherwise the site counts as non-WEBRTC.
                if(site.getGatewaySelected()!=null && MainController.Companion.getInstance().getGateway(site.getGatewaySelected()) != null) {
                    isWebRtcGateway = MainController.Companion.getInstance().getGateway(site.getGatewaySelected()).getConnectiontype()==Gateway.ConnectionType.WEBRTC;
                }
                //If site is in unreachable state disable login
                if(status == Site.SiteStatus.UNREACHABLE
                || status == Site.SiteStatus.UNKNOWN
                || status == null
                || isWebRtcGateway){
                    // Sites on a WEBRTC gateway are blocked here too, along with unknown and
                    // unreachable ones, so a tap on them does nothing.
                    return;
                }

                if(status == Site.SiteStatus.AUTHENTICATED
                || status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                    DialogFragmentLogoutSite dialogFragmentLogoutSite = DialogFactory.getDialogFragmentLogoutSite();
                    // Confirming the dialog shows its loading state and asks the controller to log
                    // out of the site's server. The dialog closes on success; on failure it closes
                    // and an error dialog follows.
                    dialogFragmentLogoutSite.setContent(String.format(getString(R.string.dialog_settings_server_logout_message), site.getName()),
                            new View.OnClickListener(){

                                @Override
                                public void onClick(View view) {
                                    dialogFragmentLogoutSite.showLoadingState();
                                    MainController.Companion.getInstance().logoutSite(site.getGidServer(), true, (Void)->{
                                        dialogFragmentLogoutSite.dismiss();
                                    }, errorBundle -> {
                                        dialogFragmentLogoutSite.dismiss();
                                        showLogoutFailedDialog(getChildFragmentManager());
                                    });
                                }
                            });
                    dialogFragmentLogoutSite.show(getChildFragmentManager(), "DIALOG_LOGOUT_SITE");

                } else {
                    // Every other reachable status, such as INVALID_CREDENTIALS or
                    // AUTHENTICATION_REQUIRE, opens the login dialog.
                    DialogFragmentLoginSite dialogFragmentLoginServer = DialogFactory.getDialogFragmentLoginServer();
                    ArrayList<Site> list = new ArrayList<>();
                    list.addAll(mConnectedSite);
                    list.addAll(mDisconnectedSite);
                    // The dialog gets one list with the connected sites first, so a disconnected
                    // index is shifted by the connected count. For example, with 2 connected
                    // sites, disconnected item 1 becomes entry 3.
                    int selectedItem = isConnectedSite ? itemIndex : itemIndex + mConnectedSite.size();
                    dialogFragmentLoginServer.setContent(list, selectedItem);
                    dialogFragmentLoginServer.setTitle("");
                    dialogFragmentLoginServer.setOnPositiveListener(responseSiteLogin -> {
                        String username = responseSiteLogin.username;
                        String password = responseSiteLogin.password;
                        int spinnerSelectedIndex = responseSiteLogin.spinnerSelectedIndex;

                        // A spinner index of 0 means bulk login over the whole combined list, so
                        // any other index is shifted down by one to reach a list entry.
                        if (spinnerSelectedIndex==0) { //bulk login
                            MainController.Companion.getInstance().loginToAllAvailableSites(list, username, password);
                        } else {
                            Site site1 = list.get(spinnerSelectedIndex - 1);
                            // An empty username or password never reaches the server: the
                            // credentials are stored and the site is marked INVALID_CREDENTIALS
                            // directly.
                            if (username.isEmpty() || password.isEmpty()) {
                                MainController.Companion.getInstance().updateSiteCredentials(site1.getGidServer(), username, password);
                                MainController.Companion.getInstance().updateSiteStatus(site1.getGidServer(), Site.SiteStatus.INVALID_CREDENTIALS, true);
                            } else {
                                MainController.Companion.getInstance().loginToSite(
                                        site1.getGidServer(),
                                        username, password,
                                        site1.getBlueAccessToken(),
                                        (Void) -> {
                                            // On a successful login the list scrolls back to the
                                            // top.
                                            mRecyclerView.smoothScrollToPosition(0);
                                        }, errorBundle -> {
                                            //handle when network issue
                                        });
                            }
                            // Redraws right away with the current lists; the rows change again
                            // only once a later sort replaces the lists.
                            mSiteListAdapter.notifyDataSetChanged();
                        }
                    });
                    dialogFragmentLoginServer.show(getChildFragmentManager(), "DIALOG_FRAGMENT_LOGIN_SERVER");
                }
            }

            @Override
            public void onSiteDetailClick(Site site) {
                ((SettingActivity)mActivity).navToSiteInfoFragmentPage(site);
            }
        };
    }

    private void configureRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        // setHasFixedSize only covers the recycler view's own size, which does not change with the
        // adapter contents.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mSiteListAdapter);

    }

    private void configureSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.darker_blue); //color pattern
        swipeRefreshLayout.setOnRefreshListener(
                this::handlePullToRefresh
        );
    }

    /**
     * Callbacks from a site card: itemIndex is the index within the card's own section, and
     * isConnectedSite tells which section that is.
     */
    public interface  OnSiteClickListener {
        void onSiteClick(Site site, boolean isConnectedSite, int itemIndex);
        void onSiteDetailClick(Site site);
    }

    /**
     * The OK button's click handler does nothing, so the dialog simply closes.
     */
    private void showLogoutFailedDialog(FragmentManager fragmentManager){
        DialogFactory.getDialogFragmentConfirmation(getString(R.string.dialog_settings_logout_error_title),
                getString(R.string.dialog_settings_logout_error_content),
                getString(R.string.dialog_response_ok),
                view -> {
                })
                .show(fragmentManager, "DIALOG_FRAGMENT_CONFIRMATION");
    }

    /**
     * Holds one site card. Its labels are read from the enclosing fragment's resources, and its
     * colours from mActivity, so it needs the fragment to be attached while it binds.
     */
    @SuppressLint("SetTextI18n")
    public class SiteCardViewHolder extends RecyclerView.ViewHolder {

        private View mView;
        private TextView mSiteDetail;
        private TextView mSiteName;
        private ImageView mSiteStatus;
        private ImageButton mSiteDetailButton;

        private ImageView mBlueIcon;

        public SiteCardViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mSiteDetail = itemView.findViewById(R.id.list_item_site_detail);
            mSiteName = itemView.findViewById(R.id.list_item_site_name);
            mSiteStatus = itemView.findViewById(R.id.site_status);
            mSiteDetailButton = itemView.findViewById(R.id.site_detail_button);

            mBlueIcon = itemView.findViewById(R.id.blue_cloud_icon);

        }

        /**
         * New listeners are set on every bind, so a recycled holder never keeps the site it showed
         * before.
         */
        public void bind(Site site, boolean isConnectedSite, int itemIndex, OnSiteClickListener listener) {
            //Setup binding external listener when item onCick
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSiteClick(site, isConnectedSite, itemIndex);
                }
            });
            //bind the action of info
            mSiteDetailButton.setOnClickListener(view->{
                listener.onSiteDetailClick(site);
            });

            mSiteName.setText(site.getName());
            mSiteDetail.setText(getSiteStatusContentDescription(site.getStatus(), site));
            mSiteStatus.setImageResource(getSiteStatusImageResourceId(site.getStatus()));

            Site.SiteStatus status = site.getStatus();
            // Error-like states, null included, show their detail text in the alarm colour; every
            // other state uses the secondary text colour.
            if(status == Site.SiteStatus.INVALID_CREDENTIALS
                    || status == Site.SiteStatus.NETWORK_ERROR
                    || status == Site.SiteStatus.UNREACHABLE
                    || status == null
                    || status == Site.SiteStatus.UNKNOWN) {
                mSiteDetail.setTextColor(ContextCompat.getColor(mActivity, R.color.alarm_red));
            } else {
                mSiteDetail.setTextColor(ContextCompat.getColor(mActivity, R.color.secondary_text_color));
            }

            // Runs last so that, for a WEBRTC gateway, its detail text replaces the status text
            // set above.
            configBlueSite(site);
        }

        /**
         * Get the string for the give {@link Site.SiteStatus}.
         * @param status is the given {@link Site.SiteStatus}.
         * @return the string for this status.
         */
        private String getSiteStatusContentDescription(Site.SiteStatus status, Site site) {
            if (status == null) {
                return getString(R.string.desc_listitem_site_status_unknown);
            }

            switch (status) {
                case CONNECTING:
                    return getString(R.string.desc_listitem_site_status_connecting);
                case AUTHENTICATING:
                    return getString(R.string.desc_listitem_site_status_authenticating);
                case AUTHENTICATED_WITH_NOTIFICATION:
                    // Both authenticated cases append the selected gateway's gid, so they expect a
                    // selected gateway to be set.
                    return getString(R.string.desc_listitem_site_status_authenticated).concat(": "+site.getGatewaySelected().getGatewayGid());
                case AUTHENTICATION_REQUIRE:
                    return getString(R.string.desc_listitem_site_status_authentication_require);
                case AUTHENTICATED:
                    return getString(R.string.desc_listitem_site_status_authenticated).concat(": "+site.getGatewaySelected().getGatewayGid());
                case UNKNOWN:
                    return getString(R.string.desc_listitem_site_status_unknown);
                case UNREACHABLE:
                    return getString(R.string.desc_listitem_site_status_unreachable);
                case INVALID_CREDENTIALS:
                    return getString(R.string.desc_listitem_site_status_invalid_credentials);
                case INCOMPATIBLE:
                    return getString(R.string.desc_listitem_site_status_incompatible);
                case NETWORK_ERROR:
                    return getString(R.string.desc_listitem_site_status_network_error);
                default:
                    return getString(R.string.desc_listitem_site_status_unknown);
            }
        }

        /**
         * Authenticated states get the connected icon; CONNECTING, AUTHENTICATING,
         * AUTHENTICATION_REQUIRE and INVALID_CREDENTIALS get the site-disconnected icon; null and
         * all remaining states fall back to the gateway-disconnected icon.
         */
        private int getSiteStatusImageResourceId(Site.SiteStatus status) {
            if (status == null) {
                return R.drawable.ic_gateway_disconnected_default;
            }
            switch (status) {
                case CONNECTING:
                case AUTHENTICATING:
                    return R.drawable.ic_settings_sitedisconnected_default;
                case AUTHENTICATED_WITH_NOTIFICATION:
                    return R.drawable.ic_settings_siteconnected_default;
                case AUTHENTICATION_REQUIRE:
                    return R.drawable.ic_settings_sitedisconnected_default;
                case AUTHENTICATED:
                    return R.drawable.ic_settings_siteconnected_default;
                case INVALID_CREDENTIALS:
                    return R.drawable.ic_settings_sitedisconnected_default;
                default:
                    return R.drawable.ic_gateway_disconnected_default;
            }
        }

        /**
         * Shows the cloud-on icon when the selected gateway is WEBRTC. It shows the cloud-off icon
         * when another gateway of the site is WEBRTC, and hides the icon otherwise, including when
         * the selected gateway is unset or unknown to the controller.
         */
        private void configBlueSite(Site site) {

            if(site.getGatewaySelected() != null && MainController.Companion.getInstance().getGateway(site.getGatewaySelected())!= null) {
                //blue site configured
                if(Gateway.ConnectionType.WEBRTC == MainController.Companion.getInstance().getGateway(site.getGatewaySelected()).getConnectiontype()){
                    //connected to blue site
                    mBlueIcon.setVisibility(View.VISIBLE);
                    mBlueIcon.setImageResource(R.drawable.ic_cloud_on);
                    // This replaces the status text for the whole card, which is why bind calls
                    // this method after setting the status text.
                    mSiteDetail.setText("Obtetra Cloud Services");
                } else {
                    //the selected connection is not WebRtc
                    //show the cloud-off icon if any gateway of the site is WebRtc.

                    boolean anyWebRtcGatewayConfigured = false;

                    // Gateways the controller does not know resolve to null and are skipped. The
                    // loop stops at the first WEBRTC match.
                    for (GidGateway gidGateway : site.getGateways()) {
                        Gateway g = MainController.Companion.getInstance().getGateway(gidGateway);
                        if( g != null && Gateway.ConnectionType.WEBRTC == g.getConnectiontype()){
                            anyWebRtcGatewayConfigured = true;
                            break;
                        }
                    }

                    if(anyWebRtcGatewayConfigured) {
                        mBlueIcon.setVisibility(View.VISIBLE);
                        mBlueIcon.setImageResource(R.drawable.ic_cloud_off);
                    } else {
                        mBlueIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //no Gateway Configured
                mBlueIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Flattens the two lists into one scrolling list. With connected sites, the layout is: header,
     * connected items, divider, disconnected header, disconnected items. Without connected sites,
     * it is a tooltip row followed by the disconnected items.
     */
    class SiteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private OnSiteClickListener mListener;
        /**
         * View type codes; getItemViewType only ever returns these five values, which
         * onCreateViewHolder maps to layouts.
         */
        private static final int TYPE_HEADER_CONNECTED_SITE = 0;
        private static final int TYPE_HEADER_DISCONNECTED_SITE = 2;
        private static final int TYPE_ITEM_SITE = 1;
        private static final int TYPE_SECTION_DIVIDER = 3;
        private static final int TYPE_TOOL_TOP = 4;

        public SiteListAdapter(OnSiteClickListener listener) {
            mListener = listener;
        }

        /**
         * Redraws the whole list, toggles the empty state, then restores any saved scroll
         * position. Restoring after the redraw lets the position land on rows that now exist.
         */
        public void updateDataSource(){
            notifyDataSetChanged();
            if (mConnectedSite.size() == 0 && mDisconnectedSite.size() == 0) {
                showNoSiteEmptyState();
            } else {
                hideNoSiteEmptyState();
            }

            if (mLinearLayoutManagerSavedState != null) {
                /*
                 * restoring the scroll layout of mRecyclerView
                 */
                mRecyclerView.getLayoutManager().onRestoreInstanceState(mLinearLayoutManagerSavedState);
                // Cleared so that the restore happens only once, on the first update after
                // recreation.
                mLinearLayoutManagerSavedState = null;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Both header types share one layout; SiteHeaderViewHolder.bind chooses the text.
            RecyclerView.ViewHolder viewHolder = null;
            if(viewType == TYPE_HEADER_CONNECTED_SITE){
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listitem_site_header, viewGroup, false);
                viewHolder = new SiteHeaderViewHolder(view);
            }else if (TYPE_HEADER_DISCONNECTED_SITE == viewType) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listitem_site_header, viewGroup, false);
                viewHolder = new SiteHeaderViewHolder(view);
            }
            else if (TYPE_ITEM_SITE == viewType) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listitem_site_info, viewGroup, false);
                viewHolder = new SiteCardViewHolder(view);
            }
            else if (TYPE_SECTION_DIVIDER == viewType) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listitem_site_divider, viewGroup, false);
                viewHolder = new SiteListDividerViewHolder(view);
            }
            else if (TYPE_TOOL_TOP == viewType) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listitem_site_tooltip, viewGroup, false);
                viewHolder = new SiteListToolTipViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof SiteHeaderViewHolder) {
                // Headers work out their type again from the position, because one holder class
                // serves both.
                int type = isConnectedHeader(position) ? TYPE_HEADER_CONNECTED_SITE : TYPE_HEADER_DISCONNECTED_SITE;
                ((SiteHeaderViewHolder) holder).bind(type);
            }
            else if(holder instanceof SiteCardViewHolder) {
                // When the tooltip is showing, row 0 is the tooltip, so position 3 maps to
                // disconnected index 2.
                if(isToolTipVisible()) {
                    int itemIndex = position - 1;
                    Site site = mDisconnectedSite.get(itemIndex);
                    ((SiteCardViewHolder) holder).bind(site, false, itemIndex, mListener);
                } else if(position < getSectionDividerIndex()){
                    //Connected
                    int itemIndex = position - 1;
                    Site site = mConnectedSite.get(itemIndex);
                    ((SiteCardViewHolder) holder).bind(site, true, itemIndex, mListener);
                } else {
                    // skip the divider and the disconnected header
                    int itemIndex = position - (getSectionDividerIndex() + 2);
                    // Example: with 2 connected sites the divider sits at position 3, so position
                    // 6 maps to disconnected index 6 - 5 = 1.
                    Site site = mDisconnectedSite.get(itemIndex);
                    ((SiteCardViewHolder) holder).bind(site, false, itemIndex, mListener);
                }
            }
        }

        /**
         * Position of the divider: one header row plus every connected item.
         */
        private int getSectionDividerIndex() {
            return mConnectedSite.size() + 1;
        }

        @Override
        public int getItemCount() {
            // With C connected and D disconnected sites: C + D + 3 rows (two headers and a
            // divider); C + 2 when D is 0, because the disconnected header is left out; D + 1 with
            // the tooltip; and 0 when both lists are empty. For example, C = 2 and D = 3 gives 8
            // rows.
            return isToolTipVisible() ?
                    (mDisconnectedSite.size()==0 ? 0 : mDisconnectedSite.size() + 1) :
                    (mDisconnectedSite.size()== 0 ? mConnectedSite.size() + 2 : mConnectedSite.size() + mDisconnectedSite.size() + 3);
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in a fixed order; every position that no check claims is a site card.
            return isConnectedHeader(position) ? TYPE_HEADER_CONNECTED_SITE :
                    isToolTip(position) ? TYPE_TOOL_TOP :
                    isSectionDivider(position) ? TYPE_SECTION_DIVIDER :
                    isDisconnectedHeader(position) ? TYPE_HEADER_DISCONNECTED_SITE : TYPE_ITEM_SITE;
        }

        private boolean isConnectedHeader(int position) {
            // While the tooltip is showing there are no headers or divider, so these checks always
            // return false in that mode.
            return isToolTipVisible() ? false : position == 0;
        }

        private boolean isDisconnectedHeader(int position) {
            return isToolTipVisible() ? false : position == mConnectedSite.size() +  2;
        }

        private boolean isSectionDivider(int position) {
            return isToolTipVisible() ? false : position == mConnectedSite.size() + 1;
        }

        private boolean isToolTip(int position) {
            return isToolTipVisible() ? position == 0 : false;
        }

        public class SiteHeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView mTextView;

            public SiteHeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.list_item_site_header_text);
            }

            /**
             * Any other type code leaves the text unchanged.
             */
            public void bind(int type) {
                if(type == TYPE_HEADER_CONNECTED_SITE) {
                    mTextView.setText(getString(R.string.settings_sitelist_connected_site_header));
                } else if(TYPE_HEADER_DISCONNECTED_SITE == type) {
                    mTextView.setText(getString(R.string.settings_sitelist_disconnected_site_header));
                }
            }
        }

        public class SiteListToolTipViewHolder extends RecyclerView.ViewHolder {
            public SiteListToolTipViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class SiteListDividerViewHolder extends RecyclerView.ViewHolder {

            public SiteListDividerViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        /**
         * The tooltip replaces the connected section whenever no connected site is present.
         */
        private boolean isToolTipVisible() {
            return mConnectedSite.size() == 0;
        }
    }
    /**
     * Both helpers touch the view built in onCreateView, so they may only run once the view
     * exists.
     */
    private void showNoSiteEmptyState(){
        mNoSiteEmptyState.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the empty-state view's space in the layout, whereas GONE would drop it.
     */
    private void hideNoSiteEmptyState(){
        mNoSiteEmptyState.setVisibility(View.INVISIBLE);
    }

    /**
     * The sheet is inflated without a parent and gets the filter listener, which re-sorts the list
     * when the choice changes.
     */
    private BottomSheetSiteFilter configureBottomSheetSiteFilter(){
        View view = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_site_filter, null);
        BottomSheetSiteFilter bottomSheetDialog = new BottomSheetSiteFilter(getActivity(), configureSiteFilterListener());
        bottomSheetDialog.setContentView(view);
        return bottomSheetDialog;
    }

    private BottomSheetSiteFilterListener configureSiteFilterListener(){
        return target -> {
            // Picking the filter that is already active does nothing and leaves the sheet open; a
            // new choice is stored, the list is re-sorted and the sheet is dismissed.
            if((mBottomSheetSiteFilter != null)&&(mFilter != target)){
                if(mFilter == target) return;
                mFilter = target;
                //update the list with filter:
                updateListDataSite();
                mBottomSheetSiteFilter.dismiss();
            }
        };
    }
}
