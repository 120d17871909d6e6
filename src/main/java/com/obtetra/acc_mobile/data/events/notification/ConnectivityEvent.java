/*
 * Immutable message holding one flag, read with isNetworkAvailable; toString includes the flag's
 * value.
 */
package com.obtetra.acc_mobile.data.events.notification;

/**
 * Posted when the device's connectivity changes. It carries whether a network is available now.
 */
public class ConnectivityEvent {
    private boolean m_isNetworkAvailable;


    public ConnectivityEvent(boolean isNetworkAvailable) {
        m_isNetworkAvailable = isNetworkAvailable;
    }


    public boolean isNetworkAvailable() { return m_isNetworkAvailable; }


    @Override
    public String toString() {
        return "ConnectivityEvent{" +
                "m_isNetworkAvailable=" + m_isNetworkAvailable +
                '}';
    }
}
