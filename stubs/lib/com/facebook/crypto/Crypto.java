// Stand-in for com.facebook.crypto.Crypto (Facebook Conceal): the real AAR does AES-GCM in its
// native library, which cannot load on the JVM. This does the same with javax.crypto: the output
// is version byte, cipher id byte, 12-byte IV, then the ciphertext with its 16-byte tag; the
// entity is the associated data.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final byte VERSION = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final KeyChain keyChain;
    private final CryptoConfig config;
    private final SecureRandom random = new SecureRandom();

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    /**
     * Only checks that the JVM offers AES/GCM/NoPadding, whereas Conceal's Crypto reports whether
     * its native library could be loaded.
     */
    public boolean isAvailable() {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public byte[] encrypt(byte[] plainText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] cipherText = run(Cipher.ENCRYPT_MODE, iv, entity, plainText, 0, plainText.length);
        return ByteBuffer.allocate(2 + IV_LENGTH + cipherText.length)
                .put(VERSION).put(config.cipherId).put(iv).put(cipherText).array();
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        if (cipherText.length < 2 + IV_LENGTH + TAG_BITS / 8 || cipherText[0] != VERSION || cipherText[1] != config.cipherId) {
            throw new IOException("Unexpected crypto header");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(cipherText, 2, iv, 0, IV_LENGTH);
        return run(Cipher.DECRYPT_MODE, iv, entity, cipherText, 2 + IV_LENGTH, cipherText.length - 2 - IV_LENGTH);
    }

    private byte[] run(int mode, byte[] iv, Entity entity, byte[] data, int offset, int length)
            throws KeyChainException, CryptoInitializationException, IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        cipher.updateAAD(entity.getBytes());
        try {
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cipher failed", e);
        }
    }
}
