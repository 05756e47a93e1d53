package com.syvivia.mobile.android.upgrade.v1;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values version 1 kept encrypted in its configuration database: Base64 of a 16-byte
 * IV followed by AES/CBC/PKCS5Padding cipher text, under the first 16 bytes of the seed's SHA-256.
 */
public class SyviViaCryptography {

    public String decrypt(String seed, String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
