/*
 * Turns the capability names of a PTZInfo into a set and answers yes/no support questions by
 * testing that set for the public name constants. The set is filled once in the constructor, and
 * this class does not change it afterwards.
 */
package com.obtetra.acc_mobile.models.response;

import java.util.ArrayList;
import java.util.HashSet;

// Convenience class for checking the PTZ capabilities of a camera
public class PTZInfoMap {
    private HashSet<String> mHashSet;

    public PTZInfoMap(PTZInfo ptzInfos) {
        mHashSet = new HashSet<>();
        ArrayList<String> list;
        // A null PTZInfo or a null capability list gives an empty set, so every check below
        // returns false.
        if((ptzInfos == null) || (ptzInfos.getCapabilities() == null)) {
            list = new ArrayList<>();
        }
        else {
            list = ptzInfos.getCapabilities();
        }

        initMap(list);
    }

    public static String PRESETS = "PRESETS";
    public static String PATTERN = "PATTERNS";
    public static String TOURS = "TOURS";
    public static String PAN_TILT_CONTINUOUS = "PAN_TILT_CONTINUOUS";
    public static String PAN_TILT_RELATIVE = "PAN_TILT_RELATIVE";
    public static String ZOOM_CONTINUOUS = "ZOOM_CONTINUOUS";
    public static String ZOOM_RELATIVE = "ZOOM_RELATIVE";

    /**
     * True when any capability at all was reported, even one not named by the constants here.
     */
    public boolean isPTZControlSupported() { return mHashSet.size() != 0; }

    public boolean isPresetSupported() { return mHashSet.contains(PRESETS); }

    public boolean isToursSupported() { return mHashSet.contains(TOURS); }

    public boolean isPatternsSupported() { return mHashSet.contains(PATTERN); }

    /**
     * Pan-tilt and zoom must both be relative. A camera that reports PAN_TILT_RELATIVE but not
     * ZOOM_RELATIVE returns false, and isPTZContinuous follows the same rule.
     */
    public boolean isPTZRelative() { return mHashSet.contains(PAN_TILT_RELATIVE) &&
                                            mHashSet.contains(ZOOM_RELATIVE); }

    public boolean isPTZContinuous() { return mHashSet.contains(PAN_TILT_CONTINUOUS) &&
                                              mHashSet.contains(ZOOM_CONTINUOUS); }

    private void initMap(ArrayList<String> list) {
        // Duplicate names collapse into one set entry, so repeated capabilities change nothing.
        mHashSet.addAll(list);
    }
}
