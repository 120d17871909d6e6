/*
 * Turns a camera's analytic capability strings into a set for quick lookup. The constructor copies
 * CapabilityInfo.getAnalytics into the set and treats a null info or a null list as empty, so both
 * queries then return false. Duplicate strings collapse into one entry, and matching is exact and
 * case-sensitive.
 */
package com.obtetra.acc_mobile.models.response;

import java.util.ArrayList;
import java.util.HashSet;

public class AnalyticInfoMap {
    public static final String ENABLE = "ENABLE";
    public static final String RULE_OBJECT_ENTERS = "RULE_OBJECT_ENTERS";
    public static final String RULE_OBJECT_LEAVES = "RULE_OBJECT_LEAVES";
    public static final String RULE_OBJECT_CROSSES = "RULE_OBJECT_CROSSES";
    public static final String RULE_OBJECT_STOPS = "RULE_OBJECT_STOPS";

    private HashSet<String> mHashSet;

    public AnalyticInfoMap(CapabilityInfo info) {
        mHashSet = new HashSet<>();
        if(info != null && info.getAnalytics() != null){
            initMap(info.getAnalytics());
        }else{
            initMap(new ArrayList<>());
        }
    }
    public boolean isAnalyticsEnable(){
        return mHashSet.contains(ENABLE);
    }
    public boolean hasRule_Object_Enters(){
        return mHashSet.contains(RULE_OBJECT_ENTERS);
    }
    private void initMap(ArrayList<String> analyticInfoList) {
        mHashSet.addAll(analyticInfoList);
    }
}
