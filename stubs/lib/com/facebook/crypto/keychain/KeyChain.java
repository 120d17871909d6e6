// Stand-in for com.facebook.crypto.keychain.KeyChain (Facebook Conceal): the real AAR needs its
// native library. The source of the cipher key.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Conceal's KeyChain also declares getMacKey, getNewIV and destroyKeys; only getCipherKey is here.
 */
public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;
}
