/*
 * Event handing over a collection of Alarm objects; getAlerts returns the same reference, so
 * changes made to it are shared.
 */
package com.obtetra.acc_mobile.data.events.query;

import com.obtetra.acc_mobile.data.objects.Alarm;

import java.util.Collection;

public class AlertsLoadedEvent {
    private Collection<Alarm> mAlerts;

    public AlertsLoadedEvent(Collection<Alarm> alarms) {
        mAlerts = alarms;
    }

    public Collection<Alarm> getAlerts() {
        return mAlerts;
    }
}
