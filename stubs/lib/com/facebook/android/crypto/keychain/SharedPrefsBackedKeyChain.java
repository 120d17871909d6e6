// Stand-in for com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain (Facebook Conceal):
// the real AAR needs its native library. Keeps one random AES key, made on first use, Base64 in
// the app's SharedPreferences.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Reads or makes the key on the first call only and keeps it, so later calls return that same
 * array without touching the preferences.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY_PREF = "cipher_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;
    private byte[] cipherKey;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public synchronized byte[] getCipherKey() {
        if (cipherKey == null) {
            String stored = prefs.getString(CIPHER_KEY_PREF, null);
            if (stored != null) {
                cipherKey = Base64.decode(stored, Base64.DEFAULT);
            } else {
                cipherKey = new byte[config.keyLength];
                new SecureRandom().nextBytes(cipherKey);
                prefs.edit().putString(CIPHER_KEY_PREF, Base64.encodeToString(cipherKey, Base64.DEFAULT)).commit();
            }
        }
        return cipherKey;
    }
}
