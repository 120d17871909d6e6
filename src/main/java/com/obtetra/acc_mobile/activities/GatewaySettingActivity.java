/*
 * Shows the gateway settings screen, whose layout holds a GatewaySettingFragment found by id, and
 * keeps that fragment's list current. onStart has the fragment reload from the catalog each time
 * the screen becomes visible. Two EventBus handlers running on the main thread either push a
 * freshly loaded gateway list straight into the fragment or reload from the catalog after a
 * gateway removal.
 */
package com.obtetra.acc_mobile.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent;
import com.obtetra.acc_mobile.data.events.query.GatewaysSitesLoadedEvent;
import com.obtetra.acc_mobile.fragments.GatewaySettingFragment;
import com.obtetra.acc_mobile.utils.DeviceUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GatewaySettingActivity extends BaseActivity {

    private GatewaySettingFragment mGatewayListFragment;
    private ConstraintLayout mGatewaySettingsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.activity_gateway_setting, contentContainer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mGatewaySettingsLayout = findViewById(R.id.setting_frame_layout);

        FragmentManager manager = getSupportFragmentManager();
        // The fragment comes from the inflated layout rather than a transaction, and onStart and
        // both handlers use it without a null check, so activity_gateway_setting must declare
        // R.id.fragment_setting_gateway_list.
        mGatewayListFragment = (GatewaySettingFragment)manager.findFragmentById(R.id.fragment_setting_gateway_list);

        DeviceUtil.setWindowUiMode(this, mGatewaySettingsLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false);

        setTitle("");
        setActivityTitle(getString(R.string.title_activity_gateway_setting));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning from another screen refreshes the list.
        mGatewayListFragment.updateGatewayListDataFromCatalog();
    }

    public void setActivityTitle(String title) {

        TextView activityTitle = findViewById(R.id.activity_main_toolbar_title);
        activityTitle.setText(title);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the list is updated there whatever
     * thread posted it; the gateways carried by the event are handed over directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GatewaysSitesLoadedEvent event) {

        mGatewayListFragment.updateListDataGateway(event.getGateways());
    }

    /**
     * A removal carries no list here, so the fragment reloads everything from the catalog instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GatewayRemoveEvent event) {

        mGatewayListFragment.updateGatewayListDataFromCatalog();
    }
}
