/*
 * Event carrying an old and a new token string, set once at construction, so receivers can replace
 * one with the other.
 */
package com.obtetra.acc_mobile.data.events.notification;

public class FcmTokenUpdateEvent {
    private String mOldToken;
    private String mNewToken;


    public FcmTokenUpdateEvent(String oldToken, String newToken) {
        mOldToken = oldToken;
        mNewToken = newToken;
    }


    public String getOldToken() { return mOldToken; }

    public String getNewToken() { return mNewToken; }


    @Override
    public String toString() {
        // Both tokens are printed inside quotes, so a null token shows as 'null'.
        return "FcmTokenUpdateEvent{" +
                "mOldToken='" + mOldToken + '\'' +
                ", mNewToken='" + mNewToken + '\'' +
                '}';
    }
}
