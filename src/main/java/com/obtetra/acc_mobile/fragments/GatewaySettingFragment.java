/*
 * Shows the configured gateways in a RecyclerView and lets the user add, edit and remove them
 * through dialogs. The list data comes from MainController: it is reloaded on every onStart, or
 * pushed in from outside through updateListDataGateway. GatewayListAdapter turns the gateways into
 * rows: an optional header, which appears only while the list is empty, then one card per gateway,
 * then a footer button that opens the add dialog. Tapping a card opens the add dialog filled with
 * that gateway, and a long press asks to remove it. Both actions are ignored for WEBRTC gateways.
 * OnGatewayClickListener carries taps from the cards back to the fragment.
 */
package com.obtetra.acc_mobile.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentAddGateway;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentRemoveGateway;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GatewaySettingFragment extends Fragment {

    private LinearLayoutManager mLinearLayoutManager;
    private GatewayListAdapter mGatewayListAdapter;
    private LogUtils mlogger;
    /**
     * Assigned in onCreateView; it is null before the view exists.
     */
    public RecyclerView mRecyclerView;

    //Use for instantiate a new fragment
    public static GatewaySettingFragment newInstance() {
        final GatewaySettingFragment fragment = new GatewaySettingFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // This runs in onCreate, before onCreateView, so configureUi finds the adapter already
        // built.
        commonInit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway, container, false);
        mRecyclerView = view.findViewById(R.id.gateway_recycle_view);
        // Needs mGatewayListAdapter to exist already; it is built in commonInit during onCreate.
        configureUi();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the list from MainController every time the fragment starts, so changes made
        // while it was stopped show up.
        updateAndNotifyList(MainController.Companion.getInstance().getAllGatewaysSync());
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides the filter action, which has no use on this screen.
        menu.findItem(R.id.action_filter).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    public void updateListDataGateway(Collection<Gateway> gatewayList) {
        updateAndNotifyList(gatewayList);

    }

    /**
     * The fetched gateways are not applied here; in this file the list changes only through
     * updateListDataGateway or onStart.
     */
    public void updateGatewayListDataFromCatalog() {
        //To get updated gateway from main controller
        MainController.Companion.getInstance().getAllGatewaysAndServers();
    }

    //----- Add Gateway Dialog Fragment -----//

    public void showAddGatewayDialog(final Gateway gateway) {
        // A null gateway opens an empty dialog for a new entry; a non-null one fills the dialog in
        // for editing.
        final DialogFragmentAddGateway dialogFragmentAddGateway = DialogFactory.getDialogFragmentAddGateway();
        if (gateway != null) {
            dialogFragmentAddGateway.setContent(gateway);
        }

        dialogFragmentAddGateway.setOnPositiveListener((dialogResponse) -> {
            // Editing works as remove plus add: the old gateway's removal is started with empty
            // callbacks and is not waited for before the new address is added.
            if(gateway != null) {
                MainController.Companion.getInstance().removeGateway(gateway.getGidGateway(), (b) -> {}, (e) -> {});
            }
            String ip = dialogResponse.ip;
            String port = dialogResponse.port;
            dialogFragmentAddGateway.switchToShowProgressBarState();
            // The IP and port are passed on exactly as the dialog returned them.
            MainController.Companion.getInstance().addGatewayWithIp(ip, port);
            dialogFragmentAddGateway.dismiss();
        });

        dialogFragmentAddGateway.setOnNegativeListener((cancelResponse) -> {

        });
        dialogFragmentAddGateway.setOnDismissListener(() -> {

        });
        // Shown through the child fragment manager, so the dialog is tied to this fragment.
        dialogFragmentAddGateway.show(getChildFragmentManager(),
                "DIALOG_FRAGMENT_ADD_GATEWAY");

    }


    private void configureUi() {

        mRecyclerView.setHasFixedSize(true);
        // A layout manager can belong to only one RecyclerView, so each new view gets its own.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mGatewayListAdapter);
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(getActivity(), mRecyclerView, MainController.Companion.getInstance().getHasSoftwareKeyboard());

    }

    private void commonInit() {
        // The adapter owns this empty list and refills it on every update.
        mGatewayListAdapter = new GatewayListAdapter(new ArrayList<>(), configureGatewayListClickListener());
        mlogger = LogUtils.getLogger(getClass());
    }


    private OnGatewayClickListener configureGatewayListClickListener() {
        return new OnGatewayClickListener() {
            @Override
            public void onItemClick(final Gateway gateway) {
                // WEBRTC gateways cannot be edited: a tap on them does nothing.
                if(Gateway.ConnectionType.WEBRTC != gateway.getConnectiontype())
                    showAddGatewayDialog(gateway);
            }

            @Override
            public void onItemLongClick(final Gateway gateway) {
                // WEBRTC gateways cannot be removed: a long press on them does nothing.
                if(Gateway.ConnectionType.WEBRTC != gateway.getConnectiontype())
                    removeGateway(gateway);
            }
        };
    }

    public void removeGateway(final Gateway gateway) {
        final DialogFragmentRemoveGateway dialogFragmentRemoveGateway = DialogFactory.getDialogFragmentRemoveGateway();
        // The removal only starts once the user confirms in the dialog.
        dialogFragmentRemoveGateway.setContent((positiveResponse) -> {
            dialogFragmentRemoveGateway.showLoadingState();
            MainController.Companion.getInstance().removeGateway(
                    gateway.getGidGateway(),
                    (complete) -> {
                        dialogFragmentRemoveGateway.dismiss();
                    },
                    (failed) -> {
                        // On failure the confirmation dialog closes first, then an error dialog
                        // names the gateway by its IP.
                        dialogFragmentRemoveGateway.dismiss();
                        showGatewayRemoveFailedDialog(gateway.getGatewayIp(), getChildFragmentManager());
                    });
        });
        dialogFragmentRemoveGateway.show(getChildFragmentManager(), "DIALOG_REMOVE_ADDRESS");
    }

    private void showGatewayRemoveFailedDialog(final String gatewayName, final FragmentManager fragmentManager) {
        final String title = getString(R.string.dialog_settings_remove_gateway_error_title);
        final String content = getString(R.string.dialog_settings_remove_gateway_error_content, gatewayName);
        final String responseText = getString(R.string.dialog_response_ok);

        // The error dialog's only button closes it; its callback does nothing.
        DialogFactory.getDialogFragmentConfirmation(title, content, responseText, (cancelResponse) -> {
        }).show(fragmentManager, "DIALOG_FRAGMENT_CONFIRMATION");
    }

    // Helpers
    private void updateAndNotifyList(Collection<Gateway> gatewayList) {
        // Every data change goes through the adapter, which also decides whether the header row is
        // shown.
        mGatewayListAdapter.updateAndRefreshDatasource(gatewayList);
    }

    //----- Adapter -----//
    class GatewayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        private List<Gateway> mDataSource;
        private final OnGatewayClickListener mListener;
        /**
         * True only while the list is empty; it starts true to match the empty list the adapter is
         * built with.
         */
        private boolean shouldUseHeader;

        public GatewayListAdapter(ArrayList<Gateway> dataSource, OnGatewayClickListener listener) {
            mDataSource = dataSource;
            mListener = listener;
            shouldUseHeader = true;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Stays null only for a view type other than the three constants.
            RecyclerView.ViewHolder viewHolder = null;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view;

            if (viewType == TYPE_HEADER) {
                view = inflater.inflate(R.layout.listitem_gateway_header,
                        parent, false);
                viewHolder = new GatewayHeaderViewHolder(view);
            } else if (TYPE_ITEM == viewType) {
                view = inflater.inflate(R.layout.listitem_gateway_info, parent, false);
                viewHolder = new GatewayCardViewHolder(view);
            } else if (TYPE_FOOTER == viewType) {
                view = inflater.inflate(R.layout.listitem_gateway_footer, parent, false);
                viewHolder = new GatewayFooterViewHeader(view);
            } else {
                mlogger.warn("GatewayListAdapter: Unknown view type");
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof GatewayCardViewHolder) {
                //minus one when the header occupies the first position.
                int index = shouldUseHeader ? position - 1 : position;
                Gateway gateway = mDataSource.get(index);

                // WEBRTC gateways show fixed labels instead of an IP and port.
                if(gateway.getConnectiontype() == Gateway.ConnectionType.WEBRTC){
                    ((GatewayCardViewHolder) holder).mIp.setText("Obtetra Cloud" +
                            " Services");
                    ((GatewayCardViewHolder) holder).mPort.setText("N/A");
                } else {
                    ((GatewayCardViewHolder) holder).mIp.setText(gateway.getGatewayIp());
                    ((GatewayCardViewHolder) holder).mPort.setText(gateway.getGatewayPort());
                }


                ((GatewayCardViewHolder) holder).bind(gateway,  mListener);

            } else if (holder instanceof GatewayFooterViewHeader) {
                // Tells the footer which label to use: one for an empty list, another once
                // gateways exist.
                boolean isListEmpty = mDataSource.size() == 0;
                ((GatewayFooterViewHeader) holder).bind(isListEmpty);
            }
        }

        @Override
        public int getItemCount() {
            // The footer always adds one row, and the header adds another when shown. An empty
            // list gives 2 rows (header and footer); three gateways give 4 rows (three cards and a
            // footer).
            return shouldUseHeader ? mDataSource.size() + 2 : mDataSource.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Header is checked before footer; the two can never match the same position, since
            // the footer sits at size + 1 when there is a header.
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            } else if (isPositionFooter(position)) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        public void updateAndRefreshDatasource(Collection<Gateway> dataSource) {
            // Copies into the adapter's own list, so the caller's collection is not kept.
            mDataSource.clear();
            mDataSource.addAll(dataSource);
            // The header appears only while there are no gateways, e.g. size 0 gives true and size
            // 2 gives false.
            shouldUseHeader = dataSource.size() == 0;
            // A full refresh, since adding or removing the header shifts every position.
            notifyDataSetChanged();
        }

        private boolean isPositionHeader(int position) {
            return (shouldUseHeader && position == 0);
        }

        private boolean isPositionFooter(int position) {
            // With three gateways and no header the footer is at position 3; with zero gateways
            // and a header it is at position 1.
            int footerposition = shouldUseHeader ? mDataSource.size() + 1 : mDataSource.size();
            return footerposition  == position;
        }


        /**
         * Footer row holding the button that opens the add dialog for a new gateway.
         */
        public class GatewayFooterViewHeader extends RecyclerView.ViewHolder {
            private Button mButton;

            public GatewayFooterViewHeader(View view) {
                super(view);
                mButton = view.findViewById(R.id.list_item_gateway_footer_button);
                setupOnClickListener(mButton);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Make the background transparent on older OS versions.
                    view.getBackground().setAlpha(0);
                }
            }

            /**
             * Called on every bind, so the label follows whether the list is currently empty.
             */
            public void bind(boolean isDataSourceEmpty) {
                final String title = isDataSourceEmpty  ? getString(R.string.settings_gateway_list_footer_empty) : getString(R.string.settings_gateway_list_footer);
                mButton.setText(title);
            }

            private void setupOnClickListener(Button button) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Null opens the dialog empty, for a new gateway rather than an edit.
                        showAddGatewayDialog(null);
                    }
                });
            }
        }

        public class GatewayHeaderViewHolder extends RecyclerView.ViewHolder {

            public GatewayHeaderViewHolder(final View itemView) {
                super(itemView);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Make the background transparent on older OS versions.
                    itemView.getBackground().setAlpha(0);
                }
            }
        }

        public class GatewayCardViewHolder extends RecyclerView.ViewHolder {
            private TextView mIp;
            private TextView mPort;
            private View mView;

            public GatewayCardViewHolder(final View itemView) {
                super(itemView);
                mView = itemView;
                mIp = itemView.findViewById(R.id.list_item_gateway_info_ip);
                mPort = itemView.findViewById(R.id.list_item_gateaway_info_port);
            }

            /**
             * Listeners are set again on every bind, so a recycled card always acts on the gateway
             * it currently shows.
             */
            public void bind(final Gateway gateway, final OnGatewayClickListener listener) {
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        listener.onItemClick(gateway);
                    }
                });
                mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        listener.onItemLongClick(gateway);
                        // Returning true consumes the long press, so a normal click does not fire
                        // after it.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Implemented in configureGatewayListClickListener, which filters out WEBRTC gateways before
     * acting.
     */
    public interface OnGatewayClickListener {
        void onItemClick(final Gateway gateway);

        void onItemLongClick(final Gateway gateway);
    }

}
