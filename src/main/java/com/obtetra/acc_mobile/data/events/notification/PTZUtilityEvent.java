/*
 * Event carrying one of three PTZ actions: a preset, tour or manual control click.
 */
package com.obtetra.acc_mobile.data.events.notification;

public class PTZUtilityEvent
{
    public enum Event { PRESET_CLICKED, TOUR_CLICKED, MANUAL_CONTROL_CLICKED, };
    private Event mEvent;


    public PTZUtilityEvent(Event e)
    {
        mEvent = e;
    }

    public Event getEvent() { return mEvent; }

}
