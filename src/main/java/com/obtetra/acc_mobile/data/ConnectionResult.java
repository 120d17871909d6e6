/*
 * Reports a connection outcome as a status plus an error bundle. CONNECTED is the one success
 * value; the others name network, site or camera failures.
 */
package com.obtetra.acc_mobile.data;

import com.obtetra.acc_mobile.exception.ErrorBundle;

public class ConnectionResult {

    public enum Status {
        CONNECTED,
        ERROR_NETWORK,
        ERROR_SITE_REMOVED,
        ERROR_SITE_UNREACHABLE,
        ERROR_CAMERA_REMOVED,
        ERROR_CAMERA_UNREACHABLE,
    }

    public Status status;
    public ErrorBundle errorBundle;

    public ConnectionResult(Status aStatus, ErrorBundle aErrorBundle) {
        status = aStatus;
        errorBundle = aErrorBundle;
    }

}
