/*
 * Groups a list of LinkInfo entries into five lists, keyed by the type string each entry reports,
 * and offers one getter per key. The constructor builds the map once. Each getter returns the
 * stored list object itself, so every caller shares the same list.
 */
package com.obtetra.acc_mobile.models.response;

import java.util.ArrayList;
import java.util.HashMap;

// Convenience class for getting the various linked devices by type
public class LinkInfoMap {

    private HashMap<String, ArrayList<LinkInfo>> mMap;

    public LinkInfoMap(ArrayList<LinkInfo> list) {
        mMap = new HashMap<>();
        // A null list is treated as empty, so each getter still returns an empty list rather than
        // null.
        if (list == null) list = new ArrayList<>();
        initMap(list);
    }

    public ArrayList<LinkInfo> getAudioInputs() {
        return mMap.get("AUDIO_INPUT");
    }

    public ArrayList<LinkInfo> getAudioOutputs() {
        return mMap.get("AUDIO_OUTPUT");
    }

    public ArrayList<LinkInfo> getDigitalInputs() {
        return mMap.get("DIGITAL_INPUT");
    }

    public ArrayList<LinkInfo> getDigitalOutputs() {
        return mMap.get("DIGITAL_OUTPUT");
    }

    public ArrayList<LinkInfo> getVideoAnalytic() {
        return mMap.get("ANALYTIC_CHANNEL");
    }

    private void initMap(ArrayList<LinkInfo> list) {
        mMap.put("AUDIO_INPUT", new ArrayList<LinkInfo>());
        mMap.put("AUDIO_OUTPUT", new ArrayList<LinkInfo>());
        mMap.put("DIGITAL_INPUT", new ArrayList<LinkInfo>());
        mMap.put("DIGITAL_OUTPUT", new ArrayList<LinkInfo>());
        mMap.put("ANALYTIC_CHANNEL", new ArrayList<LinkInfo>());
        for (LinkInfo info : list) {
            // An entry whose type matches none of the five keys gets a null lookup and is dropped.
            // For example, an entry of type "AUDIO_INPUT" ends up in the list that getAudioInputs
            // returns.
            ArrayList<LinkInfo> inputs = mMap.get(info.getType());
            if (inputs != null) {
                inputs.add(info);
            }
        }
    }
}
