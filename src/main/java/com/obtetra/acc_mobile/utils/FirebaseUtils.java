/*
 * Wraps Firebase Analytics and Crashlytics behind one static switch, mFirebaseAnalyticsEnable. It
 * starts false, and every method returns early until setFirebaseAnalyticsEnable(true) is called.
 * Static methods send crash reports and timestamped log lines. Instances hold a context, get the
 * FirebaseAnalytics instance either at construction or lazily on the first event, and log events
 * built from an id, a numeric value and a category or content type. trackGateways and trackSites
 * compare a new count with the one stored through Settings, log only the difference, and then
 * store the new count.
 */
package com.obtetra.acc_mobile.utils;

import android.content.Context;
import android.os.Bundle;

import com.obtetra.acc_mobile.commons.Settings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FirebaseUtils {
    /**
     * Used both to get the FirebaseAnalytics instance and to read and write the counts stored
     * through Settings.
     */
    private Context mFirebaseContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String k_logPrefix = "accmobile_";
    /**
     * With the 10-character prefix, messages longer than 12 characters are cut to their first 10
     * before the prefix is added. For example, gateway_count_changed becomes accmobile_gateway_co.
     */
    private static final int k_max_logtag_length = 22;
    private static final int k_prefix_length = k_logPrefix.length();
    /**
     * Static, so enabling or disabling applies to all instances and to the static crash methods at
     * once.
     */
    private static boolean mFirebaseAnalyticsEnable = false;

    public static final String k_event_gateway_count = "gateway_count";
    public static final String k_event_site_count = "site_count";

    public static final int k_default_gateways = 0;
    public static final int k_default_sites = 0;

    public static void reportCrash(Exception ex) {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        if (ex != null) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } else {
            // A null exception still produces a report, by recording a generic exception in its
            // place.
            FirebaseCrashlytics.getInstance().recordException(new Exception("ACC Mobile 3 crash report"));
        }
    }

    public static void logCrash(String message) {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        String now = getDateTimeStamp();
        // Prefixes the message with the current short date-time in the default locale, separated
        // by a space.
        String logCrash = String.format("%1s %2s", now, message);
        FirebaseCrashlytics.getInstance().log(logCrash);
    }

    public FirebaseUtils(Context context) {
        mFirebaseContext = context;

        if(!mFirebaseAnalyticsEnable) {
            return;
        }

        // If analytics is enabled only after construction, mFirebaseAnalytics stays null here and
        // the event methods fetch it on first use.
        initializeSdk();
    }

    public void trackGateways(int gateways) {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        // The difference is signed. With 3 stored and 5 passed in it logs +2 and stores 5; with 3
        // passed in afterwards it logs -2. An unchanged count logs nothing.
        int diffValue = gateways - Settings.getGatewayCount(mFirebaseContext);
        if (diffValue != 0) {
            logEvent("count", diffValue, k_event_gateway_count);

            Settings.setGatewayCount(mFirebaseContext, gateways);
        }
    }

    public void trackSites(int sites){
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        int diffValue = sites - Settings.getSiteCount(mFirebaseContext);

        if (diffValue != 0) {
            logEvent("count", diffValue, k_event_site_count);
            Settings.setSiteCount(mFirebaseContext, sites);
        }
    }

    /**
     * The tags argument becomes the event name, eventMessage is sent as the item id and eventData
     * as the value.
     */
    public void logEvent(String eventMessage, double eventData, String tags) {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        // Needed because the constructor skips SDK setup when analytics was disabled at that time.
        if (mFirebaseAnalytics == null) {
            initializeSdk();
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventMessage);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, eventData);
        mFirebaseAnalytics.logEvent(tags, bundle);
    }

    public void logEventSelectContent(String eventMessage, double eventData, String contentType){
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        if (mFirebaseAnalytics == null) {
            initializeSdk();
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventMessage);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, eventData);
        // Logs the standard select_content event, with contentType naming what was selected.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logEventViewItem(String eventMessage, double eventData, String category) {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        if (mFirebaseAnalytics == null) {
            initializeSdk();
        }

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventMessage);
        // The message serves as both item id and item name, and the currency is always USD to
        // accompany the numeric value.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventMessage);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, eventData);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    private static String createLogTag(String logMessage) {
        if (logMessage.length() > k_max_logtag_length - k_prefix_length) {
            logMessage = k_logPrefix + logMessage.substring(0, k_max_logtag_length - k_prefix_length - 2);
        } else {
            logMessage = k_logPrefix + logMessage;
        }
        return logMessage;
    }

    public static boolean getFirebaseAnalyticsEnable() {
        return mFirebaseAnalyticsEnable;
    }

    public static void setFirebaseAnalyticsEnable(boolean enable) {
        mFirebaseAnalyticsEnable = enable;
    }

    private static String getDateTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        Date calendarTime = calendar.getTime();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        return format.format(calendarTime);
    }

    /**
     * Rechecks the switch so a disabled state never fetches the FirebaseAnalytics instance.
     */
    private void initializeSdk() {
        if (!mFirebaseAnalyticsEnable) {
            return;
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseContext);
    }
}
