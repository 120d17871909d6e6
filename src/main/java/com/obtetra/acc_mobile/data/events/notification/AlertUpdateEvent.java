/*
 * Event wrapping one GidAlarm identifier, which getGidAlarm returns unchanged to receivers.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidAlarm;

public class AlertUpdateEvent {
    private GidAlarm mGidAlert;

    public AlertUpdateEvent(GidAlarm gidAlert) { mGidAlert = gidAlert; }

    public GidAlarm getGidAlarm() { return mGidAlert; }
}
