/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: RSA key
 * pairs are generated with the JDK and kept in memory under their alias, for as long as the
 * process runs, as the device keeps them in its key store. Install it with install().
 */
package com.syvivia.mobile.android.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreStandIn extends Provider {

    private static final Map<String, KeyPair> sKeys = new ConcurrentHashMap<String, KeyPair>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** A key pair's public half, standing for the self-signed certificate the device makes. */
    static class KeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        public byte[] getEncoded() {
            // Gives the public key's own encoding, not the DER-encoded certificate the device key
            // store returns, so parsing these bytes as X.509 fails.
            return mPublicKey.getEncoded();
        }

        /**
         * Both verify methods accept any key and check no signature, where a real certificate
         * throws when the given key did not sign it.
         */
        public void verify(PublicKey key) {
        }

        public void verify(PublicKey key, String sigProvider) {
        }

        public String toString() {
            return "Certificate of " + mPublicKey.getAlgorithm() + " key";
        }

        public PublicKey getPublicKey() {
            return mPublicKey;
        }
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = sKeys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = sKeys.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        /** The device's key store hands out its entries without a password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = sKeys.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        public Date engineGetCreationDate(String alias) {
            // The date is the time of this call, not when the key was generated as on the device,
            // so it changes on every call.
            return sKeys.containsKey(alias) ? new Date() : null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key pair generator");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key pair generator");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by the key pair generator");
        }

        public void engineDeleteEntry(String alias) {
            sKeys.remove(alias);
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(sKeys.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return sKeys.containsKey(alias);
        }

        public int engineSize() {
            return sKeys.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return sKeys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> entry : sKeys.entrySet()) {
                if (entry.getValue().getPublic().equals(cert.getPublicKey())) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) {
        }

        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String mAlias;

        public void initialize(int keysize, SecureRandom random) {
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyPairGeneratorSpec names the key's alias");
            }
            mAlias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The key size in the spec is not read; every pair is 2048-bit RSA from the JDK's
                // SunRsaSign provider.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                sKeys.put(mAlias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
