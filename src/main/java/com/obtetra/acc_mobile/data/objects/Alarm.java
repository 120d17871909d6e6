/*
 * Wraps an alarm's identifier and its response info, and derives a status and a type enum from the
 * info's state and type strings whenever info arrives through the constructor or setAlarmInfo.
 * Both of those entry points also reset the stall-card flag to false. The Gson-exposed fields let
 * the whole object be serialized, including the derived enums. compareTo defines the display
 * order: alarms assigned to the current user and active alarms come first, then other states in a
 * fixed order, then priority, then most recent activation, and finally name.
 */
package com.obtetra.acc_mobile.data.objects;

import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;

public class Alarm implements Comparable<Alarm>
{
/**
 * Raw strings that the two configure methods match case-insensitively against the info's type and
 * state text.
 */
public static final String TYPE_GRANTDENY = "GRANTDENY";
public static final String TYPE_NORMAL = "NORMAL";
public static final String STATE_ACTIVE = "ACTIVE";
public static final String STATE_ASSIGNED = "ASSIGNED";
public static final String STATE_ACKNOWLEDGED = "ACKNOWLEDGED";
public static final String STATE_ACKNOWLEDGED_AUTOMATIC = "AUTOACKNOWLEDGED";
public static final String STATE_PURGED = "PURGED";
@Expose
@SerializedName("gidAlarm")
private GidAlarm m_gidAlarm;
@Expose
@SerializedName("alarmInfo")
private AlarmInfo m_alarmInfo;
@Expose
@SerializedName("is_stall_card")
private boolean isStallCard;
@Expose
@SerializedName("status")
private AlarmStatus mStatus;
@Expose
@SerializedName("type")
private AlarmType mType;

public GidAlarm getGidAlarm() {
    return m_gidAlarm;
}

public void setGidAlarm(GidAlarm gidAlarm) {
    this.m_gidAlarm = gidAlarm;
}

public AlarmInfo getAlarmInfo() {
    return m_alarmInfo;
}

/**
 * Replacing the info also recomputes status and type and clears the stall-card flag, so the cached
 * enums follow the new info; alarmInfo must not be null.
 */
public void setAlarmInfo(AlarmInfo alarmInfo) {
    this.m_alarmInfo = alarmInfo;
    isStallCard = false;
    mStatus = configureAlarmState(alarmInfo.getState());
    mType = configureAlarmType(alarmInfo.getType());
}

public boolean isStallCard() {
    return this.isStallCard;
}

public void setIsStallCard(boolean isStallCard) {
    this.isStallCard = isStallCard;
}

public AlarmStatus getState() {
    return mStatus;
}

public AlarmType getType() {
    return mType;
}

/**
 * alarmInfo and its state and type strings must be non-null, since both configure methods call
 * equalsIgnoreCase on them.
 */
public Alarm(GidAlarm gId, AlarmInfo alarmInfo) {
    m_gidAlarm = gId;
    m_alarmInfo = alarmInfo;
    isStallCard = false;
    mStatus = configureAlarmState(alarmInfo.getState());
    mType = configureAlarmType(alarmInfo.getType());
}

/**
 * Checks the STATE_ constants in turn, ignoring case, so "acknowledged" gives ACKNOWLEDGED; text
 * matching none of them gives UNKNOWN.
 */
private AlarmStatus configureAlarmState(String state)
{
    return state.equalsIgnoreCase(STATE_ACTIVE)? AlarmStatus.ACTIVE : (state.equalsIgnoreCase(STATE_ASSIGNED)? AlarmStatus.ASSIGNED : (state.equalsIgnoreCase(STATE_ACKNOWLEDGED)? AlarmStatus.ACKNOWLEDGED : (state.equalsIgnoreCase(STATE_ACKNOWLEDGED_AUTOMATIC)? AlarmStatus.ACKNOWLEDGED_AUTOMATIC : (state.equalsIgnoreCase(STATE_PURGED)? AlarmStatus.PURGED : AlarmStatus.UNKNOWN))));
}

/**
 * "GrantDeny" gives GRANTDENY; unmatched text gives UNKNOWN.
 */
private AlarmType configureAlarmType(String type)
{
    return type.equalsIgnoreCase(TYPE_NORMAL)? AlarmType.NORMAL : (type.equalsIgnoreCase(TYPE_GRANTDENY)? AlarmType.GRANTDENY : AlarmType.UNKNOWN);
}

/**
 * A negative result sorts this alarm first, and the order of the branches sets the precedence. For
 * example, take an ACTIVE alarm and an ACKNOWLEDGED alarm, neither assigned to the current user.
 * The first two preference tests fail, and the ACTIVE test returns -1, so the active alarm leads
 * whatever the priorities are.
 */
@Override
public int compareTo(Alarm another) {
    int alarmCompare = 0;

    if (this == another) {
        alarmCompare = 0;
    }
    else if (another == null) {
        alarmCompare = -1;
    }
    else if (mStatus == AlarmStatus.ASSIGNED && m_alarmInfo.isAssignedToCurrentUser() &&
            another.getState() != AlarmStatus.ASSIGNED && ! (another.getAlarmInfo().isAssignedToCurrentUser())) {
        alarmCompare = -1;
    }
    else if (mStatus != AlarmStatus.ASSIGNED && ! (m_alarmInfo.isAssignedToCurrentUser()) &&
            another.getState() == AlarmStatus.ASSIGNED && another.m_alarmInfo.isAssignedToCurrentUser()) {
        alarmCompare = 1;
    }
    else if (mStatus == AlarmStatus.ACTIVE && another.getState() != AlarmStatus.ACTIVE) {
        alarmCompare = -1;
    }
    else if (mStatus != AlarmStatus.ACTIVE && another.getState() == AlarmStatus.ACTIVE) {
        alarmCompare = 1;
    }
    else if (m_alarmInfo.isAssignedToCurrentUser() && ! (another.getAlarmInfo().isAssignedToCurrentUser())) {
        alarmCompare = -1;
    }
    else if (! (m_alarmInfo.isAssignedToCurrentUser()) && another.getAlarmInfo().isAssignedToCurrentUser()) {
        alarmCompare = 1;
    }
    else if (mStatus == AlarmStatus.ASSIGNED && another.getState() != AlarmStatus.ASSIGNED) {
        alarmCompare = -1;
    }
    else if (mStatus != AlarmStatus.ASSIGNED && another.getState() == AlarmStatus.ASSIGNED) {
        alarmCompare = 1;
    }
    else if (mStatus == AlarmStatus.ACKNOWLEDGED_AUTOMATIC && another.getState() != AlarmStatus.ACKNOWLEDGED_AUTOMATIC) {
        alarmCompare = -1;
    }
    else if (mStatus != AlarmStatus.ACKNOWLEDGED_AUTOMATIC && another.getState() == AlarmStatus.ACKNOWLEDGED_AUTOMATIC) {
        alarmCompare = 1;
    }
    else if (mStatus == AlarmStatus.ACKNOWLEDGED && another.getState() != AlarmStatus.ACKNOWLEDGED) {
        alarmCompare = -1;
    }
    else if (mStatus != AlarmStatus.ACKNOWLEDGED && another.getState() == AlarmStatus.ACKNOWLEDGED) {
        alarmCompare = 1;
    }
    else if (m_alarmInfo.getPriority() > another.m_alarmInfo.getPriority())
    {
        alarmCompare = 1;
    } else if (m_alarmInfo.getPriority() < another.m_alarmInfo.getPriority())
    {
        alarmCompare = -1;

    }
    else
    {
        Date alarmDate, anotherAlarmDate;

        // Among equal priorities the more recent activation sorts first.
        alarmDate = Util.getDateFromString(m_alarmInfo.getMostRecentActivation());
        anotherAlarmDate = Util.getDateFromString(another.getAlarmInfo().getMostRecentActivation());
        if (alarmDate.after(anotherAlarmDate))
        {
            alarmCompare = -1;
        }
        else if (anotherAlarmDate.after(alarmDate))
        {
            alarmCompare = 1;
        }
        else
        {
            // PRIMARY strength ignores case and accent differences, so "alarm" and "Alarm" return
            // 0.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            alarmCompare = collator.compare(m_alarmInfo.getName(), another.getAlarmInfo().getName());
        }
    }

    return alarmCompare;
}

@Override
public String toString() {
    String myInfo;

    myInfo = "Alarm{" +
            "m_gidAlarm=" + m_gidAlarm +
            ", m_alarmInfo=" + m_alarmInfo +
            '}';
    return myInfo;
}

/**
 * UNKNOWN is what configureAlarmState returns for unrecognised state text.
 */
public enum AlarmStatus
{
    ACTIVE, // Alarm is active
    ASSIGNED, // Alarm is assigned
    ACKNOWLEDGED, // Alarm is acknowledged
    ACKNOWLEDGED_AUTOMATIC, // Alarm is acknowledged automatically
    PURGED, // Alarm was purged
    UNKNOWN

}

public enum AlarmType
{
    NORMAL,
    GRANTDENY,
    UNKNOWN
}

}
