/*
 * Stands in for the device keystore ("AndroidKeyStore"), which Robolectric lacks. A Provider under
 * that name offers a KeyStore whose entries live in one static map for the run, an RSA
 * KeyPairGenerator that reads a KeyGenParameterSpec (alias, key size, certificate subject, serial,
 * validity) and stores the pair with a self-signed certificate built by BouncyCastle, and an AES
 * KeyGenerator that stores its key under the spec's alias (Vault). install() puts the provider in
 * place; tests and the start call it before the app runs.
 */
package com.elritec.remote;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Provides an in-memory provider named AndroidKeyStore, with a KeyStore over one static map plus
 * RSA and AES generators that each store their result under the KeyGenParameterSpec's alias.
 * Unlike the device keystore, these are ordinary software keys whose encoded bytes can be read,
 * and nothing outlives the process.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /** Every key the "device" holds, by alias: PrivateKeyEntry for RSA pairs, SecretKeyEntry for AES keys. */
    static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); } });
        putService(new Service(this, "KeyPairGenerator", "RSA", Pairs.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Pairs(); } });
        putService(new Service(this, "KeyGenerator", "AES", Secrets.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Secrets(); } });
    }

    /** Replaces any earlier copy (a provider from another Robolectric sandbox sees other android classes). */
    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The keystore view of ENTRIES; load and store do nothing because nothing leaves memory. */
    static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey()
                    : entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }
        public Certificate engineGetCertificate(String alias) { Certificate[] chain = engineGetCertificateChain(alias); return chain == null ? null : chain[0]; }
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) { return ENTRIES.get(alias); }
        /**
         * Gives the current time on every call rather than the time the entry was made, unlike the
         * device keystore.
         */
        public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain) : new KeyStore.SecretKeyEntry((SecretKey) key));
        }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException("Encoded keys cannot be imported."); }
        public void engineSetCertificateEntry(String alias, Certificate certificate) { ENTRIES.put(alias, new KeyStore.TrustedCertificateEntry(certificate)); }
        public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        public int engineSize() { return ENTRIES.size(); }
        public boolean engineIsKeyEntry(String alias) { return engineGetKey(alias, null) != null; }
        public boolean engineIsCertificateEntry(String alias) { return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry; }
        public String engineGetCertificateAlias(Certificate certificate) {
            for (String alias : ENTRIES.keySet()) if (certificate.equals(engineGetCertificate(alias))) return alias;
            return null;
        }
        public void engineStore(OutputStream stream, char[] password) {}
        public void engineLoad(InputStream stream, char[] password) {}
    }

    /** RSA pairs for a KeyGenParameterSpec; Android's defaults stand where the spec names no subject, serial or dates. */
    static final class Pairs extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();
        public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec naming the alias is required."); }
        @Override public void initialize(AlgorithmParameterSpec parameters, SecureRandom random) {
            // Only the alias, key size and certificate fields of the spec are read here. Purposes,
            // padding, digests, the RSA public exponent and user-authentication requirements are
            // ignored, whereas the device keystore enforces them when the key is used.
            spec = (KeyGenParameterSpec) parameters;
            if (random != null) this.random = random;
        }
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                KeyPair pair = generator.generateKeyPair();
                X500Principal subject = spec.getCertificateSubject() != null ? spec.getCertificateSubject() : new X500Principal("CN=fake");
                BigInteger serial = spec.getCertificateSerialNumber() != null ? spec.getCertificateSerialNumber() : BigInteger.ONE;
                Date notBefore = spec.getCertificateNotBefore() != null ? spec.getCertificateNotBefore() : new Date(0);
                Date notAfter = spec.getCertificateNotAfter() != null ? spec.getCertificateNotAfter() : new Date(2461449600000L);
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        subject, serial, notBefore, notAfter, subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { certificate }));
                return pair;
            } catch (Exception e) { throw new IllegalStateException("The key pair could not be made: " + e.getMessage(), e); }
        }
    }

    /** AES keys for a KeyGenParameterSpec, 256 bits unless the spec names a size. */
    static final class Secrets extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();
        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec naming the alias is required."); }
        protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }
        protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random) {
            spec = (KeyGenParameterSpec) parameters;
            if (random != null) this.random = random;
        }
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }
}
