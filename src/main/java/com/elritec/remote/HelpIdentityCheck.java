package com.elritec.remote;

import java.io.IOException;

import javax.net.ssl.KeyManager;

import org.json.JSONObject;

/** Verifies the complete local TLS, protocol, and authentication round trip. */
final class HelpIdentityCheck {
    static void verify(int port, String pin, KeyManager[] keys) throws Exception {
        JSONObject link = new JSONObject()
                .put("host", "127.0.0.1").put("port", port)
                .put("pin", pin).put("token", new String(new char[64]).replace('\0', '0'));
        try {
            new PinnedSocket(link, "/help/check", PinnedSocket.factory(pin, keys)).close();
            // Acceptance is treated as failure, not success.
            throw new IOException("Unexpected local check acceptance");
        } catch (PinnedSocket.Refused expected) {
            // The zero token is intentionally unauthorized; reaching it proves TLS.
        }
    }
}
