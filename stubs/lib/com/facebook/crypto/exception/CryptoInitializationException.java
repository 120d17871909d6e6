// Stand-in for com.facebook.crypto.exception.CryptoInitializationException (Facebook Conceal):
// the real AAR needs its native library.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
