/*
 * Turns gateway error metadata into a message and an app-wide error code, choosing one of two
 * lookup tables by web endpoint version. The metadata constructor takes the message from the
 * metadata name, then maps the raw code through the selected table. The string constructor sets
 * only the message and leaves the code at 0. Raw codes missing from the table, or that fail to
 * parse as integers, become unknownError.
 */
package com.obtetra.acc_mobile.exception;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;

import java.util.HashMap;
import java.util.Map;

public class SocketErrorBundle implements ErrorBundle {

    public static final int unknownError = -999;
    public static final int error = -1;
    public static final int nvrNotFound = -2;
    public static final int nvrNotReachable = -3;

    public static final int authenticationFailed = -4;
    public static final int ldapFacadeNotReady = -5;
    public static final int invalidCredentials = -6;
    public static final int invalidSession = -7;
    public static final int resourceNotFound = -8;
    public static final int emptyPassword = -9;
    public static final int expiredPassword = -10;
    public static final int permissionDenied = -11;
    public static final int usernameNotFound = -12;

    /**
     * Keys are raw gateway codes and values are the constants above. Both tables are public and
     * mutable, and the static block replaces these initial empty maps.
     */
    public static Map<Integer, Integer> ERROR_MAP_LEGACY = new HashMap<>();
    public static Map<Integer, Integer> ERROR_MAP_6_8 = new HashMap<>();

    static {
        ERROR_MAP_LEGACY = new HashMap<>();
        ERROR_MAP_LEGACY.put(-1, error);
        ERROR_MAP_LEGACY.put(-200, nvrNotFound);
        ERROR_MAP_LEGACY.put(-203, nvrNotReachable);
        ERROR_MAP_LEGACY.put(-325, authenticationFailed);
        ERROR_MAP_LEGACY.put(-50, ldapFacadeNotReady);
        ERROR_MAP_LEGACY.put(-57, invalidCredentials);
        ERROR_MAP_LEGACY.put(-10000, invalidSession);
        ERROR_MAP_LEGACY.put(-10010, resourceNotFound);
        ERROR_MAP_LEGACY.put(-10212, emptyPassword);
        ERROR_MAP_LEGACY.put(-1601, expiredPassword);
        ERROR_MAP_LEGACY.put(-64, permissionDenied);
        ERROR_MAP_LEGACY.put(-10207, usernameNotFound);

        ERROR_MAP_6_8 = new HashMap<>();
        ERROR_MAP_6_8.put(-1, error);
        ERROR_MAP_6_8.put(-200, nvrNotFound);
        // nvrNotReachable comes from -337 in this table but from -203 in the legacy table.
        ERROR_MAP_6_8.put(-337, nvrNotReachable);
        ERROR_MAP_6_8.put(-325, authenticationFailed);
        ERROR_MAP_6_8.put(-50, ldapFacadeNotReady);
        ERROR_MAP_6_8.put(-57, invalidCredentials);
        ERROR_MAP_6_8.put(-10000, invalidSession);
        // Both -10000 and -80 map to invalidSession in this table.
        ERROR_MAP_6_8.put(-80, invalidSession);
        // resourceNotFound comes from -25 here instead of -10010. -10212 has no entry in this
        // table, so it gives unknownError and emptyPassword is never produced for this version.
        ERROR_MAP_6_8.put(-25, resourceNotFound);
        ERROR_MAP_6_8.put(-1601, expiredPassword);
        ERROR_MAP_6_8.put(-64, permissionDenied);
        ERROR_MAP_6_8.put(-10207, usernameNotFound);
    }

    protected GatewayErrorMeta mGatewayErrorMeta;
    protected int mErrorCode;
    protected String mErrorMessage;

    public SocketErrorBundle(GatewayErrorMeta errorMeta, Constant.WebEndpointVersion webApiVersion) {
        mGatewayErrorMeta = errorMeta;
        // The message is set before the code and reads only mGatewayErrorMeta, which the previous
        // line has already assigned.
        mErrorMessage = configureErrorMessage();
        mErrorCode = configureErrorCode(errorMeta, webApiVersion);
    }

    public SocketErrorBundle(String message) {
        // On this path mGatewayErrorMeta stays null and mErrorCode stays 0.
        mErrorMessage = message;
    }

    public GatewayErrorMeta gatewayErrorMeta() {
        return mGatewayErrorMeta;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public Exception getException() {
        return null;
    }

    protected String configureErrorMessage() {
        String errorMessage;
        if (mGatewayErrorMeta != null) {
            errorMessage = mGatewayErrorMeta.getName();
        } else {
            errorMessage = mErrorMessage;
        }

        return errorMessage;
    }

    protected int configureErrorCode(GatewayErrorMeta errorMeta, Constant.WebEndpointVersion webEndpointVersion) {
        // Attempting to map error code to our standard
        // Otherwise if errorMeta code has been set to unknownError then we were unable to find map entry
        int errorCode = unknownError;
        try {
            // A code that fails to parse throws NumberFormatException, which is caught below, so
            // errorCode keeps unknownError.
            int code = Integer.valueOf(errorMeta.getErrorCode());

            // Every version other than VERSION_LEGACY uses this table. For example, a raw -80
            // under a non-legacy version gives invalidSession, while under legacy it has no entry
            // and gives unknownError.
            Map<Integer, Integer> selectedMap = ERROR_MAP_6_8;
            if (Constant.WebEndpointVersion.VERSION_LEGACY == webEndpointVersion) {
                selectedMap = ERROR_MAP_LEGACY;
            }

            Integer value = selectedMap.get(code);
            errorCode = value != null ? value : errorCode;
        } catch (NumberFormatException e) {
            // Do nothing, we have already defaulted the error code
        }

        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
