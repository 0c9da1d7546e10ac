/*
 * Loads or creates an RSA key pair in the Android Keystore under a fixed alias, exposes it as TLS
 * key managers together with a pin taken from HelpHost.fingerprint of its certificate, and builds
 * a server-side TLS context that checks client certificates. load is synchronized so concurrent
 * callers cannot generate the entry twice.
 */
package com.elritec.remote;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class PhoneIdentity {
    private static final String ALIAS = "KosmoRemotePhoneHelpTlsV2";
    final javax.net.ssl.KeyManager[] keys; final String pin;
    private PhoneIdentity(javax.net.ssl.KeyManager[] keys, String pin) { this.keys = keys; this.pin = pin; }

    static synchronized PhoneIdentity load() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias(ALIAS)) {
            X509Certificate existing = (X509Certificate) store.getCertificate(ALIAS); long current = System.currentTimeMillis();
            // An alias whose certificate is missing throws instead of regenerating, so the caller
            // must restart.
            if (existing == null) throw new java.security.GeneralSecurityException("Phone identity certificate is missing. Restart the app before trying again.");
            // The entry is deleted when IdentityLifetime.renewExpired returns true; it is also
            // told whether the screen service, a help host or a help client is active.
            if (IdentityLifetime.renewExpired(existing.getNotBefore().getTime(), existing.getNotAfter().getTime(), current,
                    ScreenService.running || HelpRuntime.host != null || HelpRuntime.client != null)) store.deleteEntry(ALIAS);
        }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            long now = System.currentTimeMillis();
            // The key is for signing only, with RSA PKCS#1 and PSS signature paddings. The
            // certificate runs from one day before now to three years after, and the random
            // 128-bit serial gets one added so it is never zero.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN |
                    KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_NONE,
                    KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                            KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setCertificateSubject(new X500Principal("CN=Kosmo Remote Phone Help"))
                    .setCertificateSerialNumber(new BigInteger(128, new SecureRandom()).abs().add(BigInteger.ONE))
                    .setCertificateNotBefore(new java.util.Date(now - 86_400_000L))
                    .setCertificateNotAfter(new java.util.Date(now + 3L * 365 * 86_400_000L)).build());
            generator.generateKeyPair();
        }
        // Throws if the kept certificate is outside its validity window, for example after a clock
        // change.
        X509Certificate certificate = (X509Certificate) store.getCertificate(ALIAS); certificate.checkValidity();
        // Keystore keys take no password, hence null.
        PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
        return new PhoneIdentity(new javax.net.ssl.KeyManager[] { new PhoneKeyManager(ALIAS, key, new X509Certificate[] { certificate }) },
                HelpHost.fingerprint(certificate));
    }

    // Accepts a single RSA client identity of at least 2048 bits; the host never acts as a TLS client here.
    SSLContext hostContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The key managers come from load; the empty accepted-issuers list means no certificate
        // authorities are named to the client.
        context.init(keys, new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client identities only"); }
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length != 1) throw new CertificateException("Single phone identity required");
                // Only the validity dates, the key algorithm and the modulus size are checked in
                // this method; for example, a 1024-bit RSA key is refused.
                chain[0].checkValidity();
                if (!chain[0].getPublicKey().getAlgorithm().equals("RSA") ||
                        ((RSAPublicKey) chain[0].getPublicKey()).getModulus().bitLength() < 2048)
                    throw new CertificateException("Unsupported phone identity");
            }
        } }, new SecureRandom());
        return context;
    }
}
