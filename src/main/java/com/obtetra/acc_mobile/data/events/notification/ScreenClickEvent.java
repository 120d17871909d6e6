/*
 * Signal event with no fields; receivers act on its type alone.
 */
package com.obtetra.acc_mobile.data.events.notification;

public class ScreenClickEvent {

    public ScreenClickEvent() {}

}
