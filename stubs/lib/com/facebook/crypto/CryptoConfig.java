// Stand-in for com.facebook.crypto.CryptoConfig (Facebook Conceal): the real AAR needs its native
// library. The key size of the AES-GCM cipher.
package com.facebook.crypto;

public enum CryptoConfig {
    /**
     * Conceal also defines KEY_128; only KEY_256 exists here.
     */
    KEY_256((byte) 2, 32);

    public final byte cipherId;
    public final int keyLength;

    CryptoConfig(byte cipherId, int keyLength) {
        this.cipherId = cipherId;
        this.keyLength = keyLength;
    }
}
