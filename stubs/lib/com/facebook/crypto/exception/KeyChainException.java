// Stand-in for com.facebook.crypto.exception.KeyChainException (Facebook Conceal): the real AAR
// needs its native library.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
