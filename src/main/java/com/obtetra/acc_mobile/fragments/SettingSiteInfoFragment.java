/*
 * Shows one site's gateways in a list with a header row, puts the selected gateway first, and
 * offers a delete action for manually added sites. updateSiteInfo looks up the Site through the
 * MainController singleton and resolves each gateway id to a Gateway. It then hands the list to
 * the inner adapter on the UI thread, and the adapter's view holders draw a status icon or spinner
 * and an address for each gateway. Only the server gid survives recreation: onActivityCreated
 * rebuilds a GidSite from it and reloads. The adapter is created in onCreateView, so
 * updateSiteInfo relies on the view existing before its posted update runs.
 */
package com.obtetra.acc_mobile.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SettingSiteInfoFragment extends Fragment {

    private SiteInfoListAdapter mRecyclerViewAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Set only by updateSiteInfo and null until then; while null, the delete item stays hidden and
     * getSiteName falls back to a generic title.
     */
    private GidSite mGidSite;
    /**
     * Kept as a String so it can go into the saved-state Bundle and a GidSite can be rebuilt from
     * it later.
     */
    private String mServerGid;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.fragment_settings_site_info, container, false);
        mRecyclerView = view.findViewById(R.id.site_info_recyclerview);
        configureRecyclerView(mRecyclerView);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the server gid is saved, not the gateway list, which is reloaded from
        // MainController on restore.
        outState.putSerializable("gidSiteKey", mServerGid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The assignment sits inside the condition so mServerGid is restored and checked for null
        // in one step; on first creation the bundle is null and nothing loads until a caller
        // invokes updateSiteInfo.
        if (savedInstanceState != null && (mServerGid = (String) savedInstanceState.getSerializable("gidSiteKey")) != null) {
            updateSiteInfo(new GidSite(mServerGid));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        final MenuItem item = menu.findItem(R.id.action_delete_site);
        // Decided when the menu is built, so if no site has been set yet, the delete item is
        // hidden.
        Site site = (mGidSite != null) ? MainController.Companion.getInstance().getSite(mGidSite) : null;
        if (site != null && site.isManual()) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.action_delete_site:
                deleteManualSite();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void deleteManualSite() {
        // The site is removed first and the page then navigates back to the site list; the null
        // check covers a fragment that is no longer attached.
        MainController.Companion.getInstance().deleteManualSite(mGidSite);
        SettingActivity activity = (SettingActivity)getActivity();
        if (activity != null) {
            activity.navToSiteFragmentPage();
        }
    }

    /**
     * Passing null keeps the current site and just re-reads its gateways, which refreshes the
     * list.
     */
    public void updateSiteInfo(GidSite gidSite) {
        if (gidSite != null) {
            mGidSite = gidSite;
            mServerGid = gidSite.getServerGid();
        }

        if (mGidSite != null) {
            Site site = MainController.Companion.getInstance().getSite(mGidSite);
            if (site != null) {
                Set<GidGateway> gateways = site.getGateways();
                List<Gateway> gatewayListData = new ArrayList<>();
                // Gateway ids the controller no longer resolves are skipped with a warning, so the
                // list can be shorter than the site's gateway set.
                for (GidGateway g : gateways) {
                    Gateway gateway = MainController.Companion.getInstance().getGateway(g);
                    if (gateway != null) {
                        gatewayListData.add(gateway);
                    } else {
                        Log.w("SiteInfo", "Gateway no longer exist");
                    }
                }

                if (getActivity() != null) {
                    // The list is built on the calling thread, and only the adapter update is
                    // posted, because views may be touched only on the UI thread.
                    getActivity().runOnUiThread(() -> {

                            mRecyclerViewAdapter.updateDataSource(gatewayListData, site.getGatewaySelected());

                    });
                }
            }
        }
    }

    public String getSiteName(){
        if (mGidSite != null) {
            Site site = MainController.Companion.getInstance().getSite(mGidSite);
            if (site != null) {
                return site.getName();
            }
        }
        // Fallback title used when no site is set or the site has been deleted.
        return getString(R.string.settings_sitelist_site_info);
    }

    private void configureRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewAdapter = new SiteInfoListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Row changes do not resize the RecyclerView itself, so layout can skip re-measuring it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mRecyclerViewAdapter);
    }

    /**
     * Position 0 is always the header, and positions 1..n map to mGateways index position-1. For
     * example, with 3 gateways getItemCount is 4 and position 2 binds the gateway at index 1.
     */
    class SiteInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int TYPE_HEADER = 0;
        private final static int TYPE_ITEM = 1;
        private GidGateway mSelectedGidGateway;
        private List<Gateway> mGateways;

        public SiteInfoListAdapter() {
            mGateways = new ArrayList();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder;

            if(viewType == TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_site_detail_header, parent, false);
                viewHolder = new ConnectionInfoListViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_site_detail, parent, false);
                viewHolder = new ConnectionInfoViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof ConnectionInfoViewHolder) {
                // The header row has no data, so the adapter position is shifted back by one; the
                // instanceof check keeps the header out of this branch.
                Gateway gateway = mGateways.get(position - 1);
                // Marks the row that matches the site's selected gateway; with no selection, no
                // row is marked.
                boolean isCurrentConnectedGateway = (mSelectedGidGateway != null) ? gateway.getGidGateway().equals(mSelectedGidGateway) : false;
                ((ConnectionInfoViewHolder) holder).Bind(gateway, isCurrentConnectedGateway);
            }
        }

        @Override
        public int getItemCount() {
            // header + data
            return mGateways.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (isSectionHeader(position))? TYPE_HEADER : TYPE_ITEM;
        }

        public void updateDataSource(List<Gateway> gateways, GidGateway selectedConnection) {
            // The old rows are cleared before the new list is copied in, so the adapter never
            // shows stale gateways mixed with new ones.
            mGateways.clear();

            mSelectedGidGateway = selectedConnection;

            // Sorts the caller's list in place. Collections.sort is stable, so only the selected
            // gateway moves to the front and the others keep their order: [A, B, C] with C
            // selected becomes [C, A, B].
            Collections.sort(gateways, (lhs, rhs) -> {
                // The selected gateway is placed first; others keep equal positions.
                if (lhs.getGidGateway().equals(mSelectedGidGateway)) {
                    return -1;
                } else if (rhs.getGidGateway().equals(mSelectedGidGateway)) {
                    return 1;
                } else {
                    return 0;
                }
            });

            mGateways.addAll(gateways);
            // Rebinds every row, header included, because the order and the selection can both
            // change at once.
            notifyDataSetChanged();
        }

        private boolean isSectionHeader(int position) {
            return position == 0;
        }
    }

    public class ConnectionInfoListViewHolder extends RecyclerView.ViewHolder {
        public ConnectionInfoListViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ConnectionInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView mConnectionStatusIcon;
        TextView mConnectionAddress;
        ProgressBar mProgressBar;

        public ConnectionInfoViewHolder(View itemView) {
            super(itemView);
            mConnectionStatusIcon = itemView.findViewById(R.id.list_item_site_detail_status_container_icon);
            mConnectionAddress = itemView.findViewById(R.id.list_item_connection_address);
            mProgressBar = itemView.findViewById(R.id.list_item_site_detail_status_container_progressbar);
        }

        public void Bind(Gateway gateway, boolean isCurrentConnectedGateway) {

            // A status is shown for the selected gateway, and for any gateway that is disconnected
            // or connecting; a connected gateway that is not selected shows neither icon nor
            // spinner.
            if (isCurrentConnectedGateway || gateway.getStatus() == Gateway.GatewayStatus.disconnected || gateway.getStatus() == Gateway.GatewayStatus.connecting) {

                // A connecting gateway swaps the icon for the spinner; INVISIBLE rather than GONE
                // keeps the row layout from shifting.
                if (gateway.getStatus() == Gateway.GatewayStatus.connecting) {
                    mConnectionStatusIcon.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mConnectionStatusIcon.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mConnectionStatusIcon.setImageResource(getGatewayStatusImageResourceId(gateway.getStatus()));
                }
            } else {
                mConnectionStatusIcon.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            // WEBRTC gateways show a fixed service label instead of an address; others show
            // ip:port, so host "gw" with port 443 reads "gw:443".
            if (Gateway.ConnectionType.WEBRTC == gateway.getConnectiontype()) {
                mConnectionAddress.setText("Obtetra Cloud Services");
            } else {
                mConnectionAddress.setText(gateway.getGatewayIp().concat(":" + gateway.getGatewayPort()));
            }
        }

        private int getGatewayStatusImageResourceId(Gateway.GatewayStatus status) {
            // Handles a null status before the switch, because switching on a null enum throws.
            if (null == status) return R.drawable.ic_gateway_disconnected_default;

            // Only connected maps to the connected icon; every other status, and null, gets the
            // disconnected icon.
            switch (status) {
                case connected:
                    return R.drawable.ic_settings_gatewayconnected_default;
                default:
                    return R.drawable.ic_gateway_disconnected_default;
            }
        }

    }
}
