/*
 * Event carrying one of three camera utility actions: the start or end of a mic hold, or a digital
 * output click.
 */
package com.obtetra.acc_mobile.data.events.notification;

public class CameraUtilityEvent
{
    public enum Event {
        HOLDING_MIC_BEGAN,
        HOLDING_MIC_END,
        DIGITAL_OUTPUT_CLICKED,
    };

    private Event mEvent;


    public CameraUtilityEvent(Event e)
    {
        mEvent = e;
    }

    public Event getEvent() { return mEvent; }

}
