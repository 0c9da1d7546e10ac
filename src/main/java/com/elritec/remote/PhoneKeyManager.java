/*
 * Presents the phone's one help identity to TLS: the same alias, private key and certificate
 * chain for client and server handshakes, whatever issuers or key types the peer names.
 */
package com.elritec.remote;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

final class PhoneKeyManager implements X509KeyManager {
    private final String alias;
    private final PrivateKey key;
    private final X509Certificate[] chain;

    PhoneKeyManager(String alias, PrivateKey key, X509Certificate[] chain) { this.alias = alias; this.key = key; this.chain = chain.clone(); }

    public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[] { alias }; }
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return alias; }
    public String[] getServerAliases(String keyType, Principal[] issuers) { return new String[] { alias }; }
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return alias; }
    public X509Certificate[] getCertificateChain(String name) { return alias.equals(name) ? chain.clone() : null; }
    public PrivateKey getPrivateKey(String name) { return alias.equals(name) ? key : null; }
}
