/*
 * Forwards every received broadcast to the main controller's connectivity handler without reading
 * the intent's action or extras.
 */
package com.obtetra.acc_mobile.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainController.Companion.getInstance().handleConnectivityChanges();
    }
}
