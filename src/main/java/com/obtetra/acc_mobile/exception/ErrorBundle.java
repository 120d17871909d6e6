package com.obtetra.acc_mobile.exception;

/**
 * Interface declaring a generic behavior of how dealing with exceptions and error messages.
 */
public interface ErrorBundle {
  /**
   * May return null; BlueAPIError and SocketErrorBundle always do.
   */
  Exception getException();
  String getErrorMessage();
}
