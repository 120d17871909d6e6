/*
 * Encrypts and decrypts strings with a Conceal Crypto whose 256-bit key is kept by a
 * SharedPreferences-backed key chain in the application context. Ciphertext is returned
 * Base64-encoded, and each call first checks that the crypto is available, throwing
 * CryptoInitializationException if not.
 */
package com.obtetra.acc_mobile.commons;

import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.IOException;

public class KeystoreManager {
  private Crypto mCrypto;

  public KeystoreManager() throws CryptoInitializationException {
    SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(MainController.Companion.getInstance().getApplicationContext(), CryptoConfig.KEY_256);
    mCrypto = AndroidConceal.get().createDefaultCrypto(keyChain);
    if (!mCrypto.isAvailable()) {
      // should warn user about the problem
      throw new CryptoInitializationException(new Throwable());
    }
  }

  public String encryptString(String message, String key) throws IOException, KeyChainException, CryptoInitializationException {
    if (!mCrypto.isAvailable()) {
      throw new CryptoInitializationException(new Throwable());
    } else {
      Entity entity = Entity.create(key);
      // The key string becomes the Conceal Entity bound to the ciphertext, so decryptString must
      // get the same string or decryption fails.
      byte[] cipherText = mCrypto.encrypt(message.getBytes("UTF-8"), entity);
      // Base64.DEFAULT inserts line breaks, which decode accepts.
      return Base64.encodeToString(cipherText, Base64.DEFAULT);
    }
  }

  public String decryptString(String cipherText, String key) throws IOException, KeyChainException, CryptoInitializationException {
    if (!mCrypto.isAvailable()) {
      throw new CryptoInitializationException(new Throwable());
    } else {
      // Mirrors encryptString in reverse: Base64 to bytes, decrypt under the key's Entity, then
      // read the bytes as UTF-8.
      byte[] plainText = mCrypto.decrypt(Base64.decode(cipherText, Base64.DEFAULT), Entity.create(key));
      return new String(plainText, "UTF-8");
    }
  }
}
