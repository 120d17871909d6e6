/*
 * Holds the capability names a gateway reports and answers queries against them. Both constructors
 * copy the list into a HashSet and treat a null result or a null list as empty. has checks a
 * single name, and getGatewayVersion maps the whole set to one WebEndpointVersion.
 */
package com.obtetra.acc_mobile.models.response;

import com.obtetra.acc_mobile.data.Constant;

import java.util.ArrayList;
import java.util.HashSet;

public class GatewayCapability {
    public static final String ACC_RESPONSE_CODES = "ACC_RESPONSE_CODES";
    public static final String ACC_USERS_ADVANCED = "ACC_USERS_ADVANCED";
    public static final String ACC_TIMELINE_UMD = "TIMELINE_UMD";
    public static final String ACC_TIMELINE_MULTI_LAYER = "TIMELINE_MULTI_LAYER";
    public static final String ACC_PTZ_LOCK = "PTZ_LOCK";
    public static final String ACC_AFT = "AFT";
    public static final String WEP_SOCKET_V3 = "SOCKET_IO_V3";
    public static final String CAMERA_LIGHT_NOTIFICATIONS = "CAMERA_LIGHT_NOTIFICATIONS";
    public static final String OBJECT_NOTIFICATIONS = "OBJECT_NOTIFICATIONS";

    private HashSet<String> mHashSet;

    /**
     * Requires a non-null info: a null argument throws NullPointerException before the set is
     * built, while a null result inside it is accepted.
     */
    public GatewayCapability(GatewayCapabilitiesInfo info) {
        this(info.getCapabilitiesValueInfo());
    }

    public GatewayCapability(GatewayCapabilitiesValueInfo info) {
        mHashSet = new HashSet<>();
        if(info != null && info.getCapabilities() != null)
            mHashSet.addAll(info.getCapabilities());
        else
            mHashSet.addAll(new ArrayList<>());
    }

    // Newest capability present determines the endpoint version.
    public Constant.WebEndpointVersion getGatewayVersion() {
        // Checks run from SOCKET_IO_V3 down to ACC_RESPONSE_CODES and the first hit wins, so a set
        // with both PTZ_LOCK and TIMELINE_UMD gives VERSION_6_14_4, and an empty set gives
        // VERSION_LEGACY.
        return mHashSet.contains(WEP_SOCKET_V3) ?
                                 Constant.WebEndpointVersion.VERSION_7_12_6 :
               mHashSet.contains(ACC_AFT) ?
                      Constant.WebEndpointVersion.VERSION_7 :
               mHashSet.contains(ACC_PTZ_LOCK) ?
                      Constant.WebEndpointVersion.VERSION_6_14_4 :
               mHashSet.contains(ACC_TIMELINE_MULTI_LAYER) ?
                      Constant.WebEndpointVersion.VERSION_6_14 :
               mHashSet.contains(ACC_TIMELINE_UMD) ?
                      Constant.WebEndpointVersion.VERSION_6_12 :
               mHashSet.contains(ACC_USERS_ADVANCED) ?
                      Constant.WebEndpointVersion.VERSION_6_10 :
               mHashSet.contains(ACC_RESPONSE_CODES) ?
                      Constant.WebEndpointVersion.VERSION_6_8 :
                      Constant.WebEndpointVersion.VERSION_LEGACY;
    }

    /**
     * Exact, case-sensitive lookup that also accepts names not listed among the constants.
     */
    public boolean has(String capability) {
        return mHashSet.contains(capability);
    }
}
