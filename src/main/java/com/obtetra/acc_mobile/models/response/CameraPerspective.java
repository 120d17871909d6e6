/*
 * Camera perspectives whose value string equals each constant's own name; UNKNOWN is the fallback
 * that CameraInfo.getPerspective returns.
 */
package com.obtetra.acc_mobile.models.response;

public enum CameraPerspective {
    UNKNOWN ("UNKNOWN"),
    WALL ("WALL"),
    FLOOR ("FLOOR"),
    CEILING ("CEILING");

    public final String value;

    CameraPerspective(String value) {
        this.value = value;
    }
}
