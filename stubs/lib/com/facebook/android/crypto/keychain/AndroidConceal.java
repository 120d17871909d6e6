// Stand-in for com.facebook.android.crypto.keychain.AndroidConceal (Facebook Conceal): the real
// AAR needs its native library. Makes the javax.crypto-backed Crypto.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

public class AndroidConceal {
    private static final AndroidConceal INSTANCE = new AndroidConceal();

    public static AndroidConceal get() {
        return INSTANCE;
    }

    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain, CryptoConfig.KEY_256);
    }
}
