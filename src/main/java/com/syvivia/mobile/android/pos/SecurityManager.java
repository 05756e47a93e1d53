/*
 * Keeps an RSA key pair in the Android keystore under one alias and uses it to sign, verify,
 * encrypt and decrypt strings. The static methods do the work on keys passed in. An instance looks
 * up its alias when it is built, generates the pair if the alias is absent, and then hands its
 * private key, or its certificate's public key, to those static methods. Every method catches its
 * own exceptions, logs them and returns a fallback (a null entry, an empty string or false), so
 * callers must check return values rather than expect exceptions.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class SecurityManager {

    private static String TAG = "SecurityManager";

    private static String KEYSTORE = "AndroidKeyStore";

    private static String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static String ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private static String KEY_ALGORITHM = "RSA";

    /** Context  */
    private Context mContext = null;

    private String mKeyAlias = "";

    private String mKeySubject = "";

    /**
     * Null when both lookup and generation failed; every instance method then returns its empty
     * fallback without touching the keystore.
     */
    private KeyStore.PrivateKeyEntry mPrivateKeyEntry = null;

    /**
     * Returns the entry stored under the alias. Returns null when the alias is absent or the
     * keystore fails to load. If the entry is not a private-key entry, the cast throws, the
     * exception is logged and null is returned.
     */
    public static KeyStore.PrivateKeyEntry GetKey(String keyAlias) {

        KeyStore.PrivateKeyEntry privateKeyEntry = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);

            if (keyStore.containsAlias(keyAlias)) {
                privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return privateKeyEntry;
    }

    /** Generates a new key if none exists under the alias. */
    public static KeyStore.PrivateKeyEntry GenerateKey(Context context, String keyAlias, String keySubject) {

        KeyStore.PrivateKeyEntry privateKeyEntry = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);

            // Generates only when the alias is missing. When the alias already exists, nothing is
            // read back and the method returns null, so callers that want an existing key must
            // call GetKey first, as the constructor does.
            if (!keyStore.containsAlias(keyAlias)) {
                Calendar calendarStart = Calendar.getInstance();
                Calendar calendarEnd = Calendar.getInstance();
                // The self-signed certificate is valid from now until thirty years from now, and
                // every generated certificate gets serial number one.
                calendarEnd.add(Calendar.YEAR, 30);

                // The subject must parse as an X.500 name; a malformed one throws inside the try,
                // and the method returns null.
                KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal(keySubject))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(calendarStart.getTime())
                        .setEndDate(calendarEnd.getTime())
                        .build();

                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM, KEYSTORE);
                keyPairGenerator.initialize(keyPairGeneratorSpec);
                // The returned pair is not kept; the entry is read back from the keystore by alias
                // on the next line.
                keyPairGenerator.generateKeyPair();

                privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return privateKeyEntry;
    }

    public static String SignData(PrivateKey privateKey, String dataToSign) {

        String signature = "";

        try {
            Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
            s.initSign(privateKey);
            // The text is encoded with the platform default charset, so the verifier must produce
            // the same bytes for the signature to match.
            s.update(dataToSign.getBytes());

            byte[] signatureBytes = s.sign();
            if (null != signatureBytes) {
                // Base64.DEFAULT inserts line breaks and ends with a newline, so the returned
                // string can span several lines.
                signature = Base64.encodeToString(signatureBytes, Base64.DEFAULT);
            }
        }
        catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return signature;
    }

    public static boolean VerifySignature(PublicKey publicKey, String dataToVerify, String signature) {

        boolean valid = false;

        try {
            Signature s = Signature.getInstance(SIGNATURE_ALGORITHM);
            s.initVerify(publicKey);
            s.update(dataToVerify.getBytes());
            // A malformed Base64 signature or an unusable key throws, is logged and yields false,
            // the same answer as a mismatch.
            valid = s.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return valid;
    }

    public static boolean CompareSignatures(String signature1, String signature2) {

        boolean isEqual = false;

        if (null != signature1 && null != signature2) {
            try {
                // Case-insensitive, so two strings that differ only in letter case count as equal;
                // if either is null, the result is false.
                isEqual = (0 == signature1.compareToIgnoreCase(signature2));
            }
            catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return isEqual;
    }

    public static String EncryptData(PublicKey publicKey, String dataToEncrypt) {

        String data = "";

        try {
            Cipher inCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // A single doFinal encrypts one RSA block, so input longer than the key and padding
            // allow throws, and an empty string is returned.
            byte[] bytes = inCipher.doFinal(dataToEncrypt.getBytes());
            data = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return data;
    }

    public static String DecryptData(PrivateKey privateKey, String dataToDecrypt) {

        String data = "";

        try {
            Cipher outCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            outCipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] bytes = outCipher.doFinal(Base64.decode(dataToDecrypt, Base64.DEFAULT));
            // Decodes with the default charset, matching the encoding used in EncryptData.
            data = new String(bytes);
        }
        catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return data;
    }

    /**
     * Looks up the alias first and generates only when nothing is found, which avoids GenerateKey
     * returning null for an alias that already exists.
     */
    public SecurityManager(Context context, String keyAlias, String keySubject) {
        mKeyAlias = keyAlias;
        mKeySubject = keySubject;

        mPrivateKeyEntry = GetKey(mKeyAlias);

        if (null == mPrivateKeyEntry) {
            mPrivateKeyEntry = GenerateKey(context, keyAlias, keySubject);
        }
    }

    public String getSignature(String dataToSign) {

        String signature = "";

        if (null != mPrivateKeyEntry) {
            signature = SignData(mPrivateKeyEntry.getPrivateKey(), dataToSign);
        }

        return signature;
    }

    public boolean verifySignature(String dataToVerify, String signature) {

        boolean valid = false;

        if (null != mPrivateKeyEntry) {
            Certificate cert = mPrivateKeyEntry.getCertificate();
            // Verifies with the public key from the certificate stored beside the private key, so
            // only signatures made with this alias's private key pass.
            valid = VerifySignature(cert.getPublicKey(), dataToVerify, signature);
        }

        return valid;
    }

    public String encryptData(String dataToEncrypt) {

        String data = "";

        if (null != mPrivateKeyEntry) {
            // Encrypts with this alias's public key, so only decryptData on an instance built with
            // the same alias can recover the text.
            Certificate cert = mPrivateKeyEntry.getCertificate();

            data = EncryptData(cert.getPublicKey(), dataToEncrypt);
        }

        return data;
    }

    public String decryptData(String dataToDecrypt) {

        String data = "";

        if (null != mPrivateKeyEntry) {
            data = DecryptData(mPrivateKeyEntry.getPrivateKey(), dataToDecrypt);
        }

        return data;
    }
}
