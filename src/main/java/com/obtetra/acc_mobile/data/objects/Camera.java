/*
 * Holds a camera's identifier and info, a stall-card flag and a PTZ lock session string. Its
 * accessors tolerate missing info by falling back to an empty string, false or
 * CameraPerspective.UNKNOWN. Construction and setCameraInfo both clear the stall-card flag. The
 * Gson-exposed fields include the lock session, so it is serialized with the camera.
 */
package com.obtetra.acc_mobile.data.objects;

import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.CameraPerspective;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Camera
{
public static final String CONNECTION_STATE_CONNECTED = "CONNECTED";
public static final String CONNECTION_STATE_DISCONNECTED = "DISCONNECTED";

public static final String CONNECTION_STATE_INIT = "INITIALIZING";
public static final String CONNECTION_STATE_UNKNOWN = "UNKNOWN";

@Expose
@SerializedName("gidCamera")
private GidCamera m_gidCamera;
@Expose
@SerializedName("cameraInfo")
private CameraInfo m_cameraInfo;
@Expose
@SerializedName("is_stall_card")
private boolean isStallCard;

@Expose
@SerializedName("ptz_lock_session")
private String   mPtzLockSession = "";

public Camera(GidCamera gidCamera, CameraInfo cameraInfo) {
    m_gidCamera = gidCamera;
    m_cameraInfo = cameraInfo;
    isStallCard = false;
}

/**
 * Requires non-null camera info, whereas isClientDewarpEnabled below returns false when there is
 * none.
 */
public boolean isFishEye() {
    return m_cameraInfo.isClientDewarpingEnabled();
}

public GidCamera getGidCamera() {
    return m_gidCamera;
}

public void setGidCamera(GidCamera gidCamera) {
    this.m_gidCamera = gidCamera;
}

public CameraInfo getCameraInfo() {
    return m_cameraInfo;
}

public void setCameraInfo(CameraInfo cameraInfo) {
    this.m_cameraInfo = cameraInfo;
    isStallCard = false;
}

/**
 * Returns an empty string rather than null when either the info or its name is missing;
 * getLocation and getModel follow the same rule.
 */
public String getName() {
    String name = "";

    if((getCameraInfo() != null) && (getCameraInfo().getName() != null)) {
        name = getCameraInfo().getName();
    }

    return name;
}

public String getLocation() {
    String location = "";

    if((getCameraInfo() != null) && (getCameraInfo().getLocation() != null)) {
        location = getCameraInfo().getLocation();
    }

    return location;
}

public String getModel() {
    String model = "";

    if((getCameraInfo() != null) && (getCameraInfo().getModel() != null)) {
        model = getCameraInfo().getModel();
    }

    return model;
}

public boolean isStallCard() {
    return this.isStallCard;
}

/**
 * Writes the same flag that isStallCard reads and that setCameraInfo clears.
 */
public void setIsStaleCard(boolean isStalecard) {
    this.isStallCard = isStalecard;
}


public void setPTZLockSession(String ptzLockId){
    mPtzLockSession = ptzLockId;
}

public boolean isClientDewarpEnabled()
{
    boolean isMultiSensorCameraEnabled;

    isMultiSensorCameraEnabled = (m_cameraInfo != null) ? m_cameraInfo.isClientDewarpingEnabled() : false;

    return isMultiSensorCameraEnabled;
}

/**
 * Gives UNKNOWN only when no info is held; otherwise returns whatever perspective the info
 * reports.
 */
public CameraPerspective getCameraPerspective()
{
    CameraPerspective cameraPerspective = CameraPerspective.UNKNOWN;

    if (m_cameraInfo != null) {
        cameraPerspective = m_cameraInfo.getPerspective();
    }

    return cameraPerspective;
}

public String getPTZLockSession(){
    return mPtzLockSession;
}

@Override
public String toString() {
    return "Camera{" +
            "m_gidCamera=" + m_gidCamera +
            ", m_cameraInfo=" + m_cameraInfo +
            '}';
}



}
