/*
 * Opens a TLS socket to a paired host, either over a direct TCP connection or through a relay
 * tunnel, choosing the route from the stored config and a caller preference. open validates host
 * and port, then gives choose a Connector whose two methods report progress and build the socket.
 * choose decides which route to try and in what order. Both routes end in secure, which wraps the
 * raw socket, handshakes within the remaining time budget, and returns an Opened that records
 * whether the relay was used.
 */
package com.elritec.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class SecureRoute {
 enum Preference { AUTO, DIRECT, RELAY }
 interface Connector {
  Opened direct(int timeout) throws Exception;
  Opened relay() throws Exception;
 }
 static final class Opened {
  final SSLSocket socket;
  final boolean relay;
  Opened(SSLSocket socket, boolean relay) { this.socket = socket; this.relay = relay; }
 }
 static boolean privateV4(String host) {
  // The -1 limit keeps trailing empty fields, so "10.0.0.1." splits into five parts and is
  // rejected.
  String[] parts = host.split("\\.", -1);
  if (parts.length != 4) return false;
  int[] value = new int[4];
  for (int i = 0; i < 4; i++) {
   if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
   value[i] = Integer.parseInt(parts[i]);
   if (value[i] > 255) return false;
  }
  return value[0] == 10 || (value[0] == 192 && value[1] == 168)
   || (value[0] == 172 && value[1] >= 16 && value[1] <= 31);
 }
 /**
  * Same as the full overload, with progress messages discarded.
  */
 static Opened open(JSONObject config, SSLSocketFactory tls, Preference preference)
  throws Exception { return open(config, tls, preference, message -> { }); }
 static Opened open(JSONObject config, SSLSocketFactory tls,
  Preference preference, Consumer<String> progress) throws Exception {
  String host = config.getString("host");
  int port = config.getInt("port");
  // Bad addresses fail here, before any network activity.
  if (!host.matches("[a-zA-Z0-9.-]{1,253}") || port < 1 || port > 65535) {
   throw new IOException("Invalid laptop address.");
  }
  boolean hasRelay = config.has("relay");
  // The relay block is validated up front, so a bad relay config fails even when the direct route
  // would have been used.
  if (hasRelay) RelayTunnel.validate(config.getJSONObject("relay"));
  return choose(host, hasRelay, preference, new Connector() {
   public Opened direct(int timeout) throws Exception {
    progress.accept("Connecting directly to the phone…");
    return directSocket(host, port, tls, timeout);
   }
   public Opened relay() throws Exception {
    progress.accept("Connecting through the internet relay…");
    Socket raw = RelayTunnel.open(config.getJSONObject("relay"));
    progress.accept("Verifying the encrypted connection to the other phone…");
    return secure(raw, host, port, tls, 8000, true);
   }
  });
 }
 /**
  * RELAY forces the relay and fails if there is none. DIRECT, or any preference when there is no
  * relay, makes one direct attempt with an 8000 ms budget. AUTO with a relay gives a private IPv4
  * host a quick 1500 ms direct try and falls back to the relay; any other host goes straight to
  * the relay.
  */
 static Opened choose(String host, boolean hasRelay, Preference preference,
  Connector connector) throws Exception {
  if (preference == Preference.RELAY) {
   if (!hasRelay) throw new IOException(
    "This pairing has no internet relay. Scan a fresh laptop QR.");
   return connector.relay();
  }
  if (!hasRelay || preference == Preference.DIRECT) {
   return connector.direct(8000);
  }
  if (privateV4(host)) {
   try { return connector.direct(1500); }
   catch (IOException directFailure) {
    // A PinnedSocket.Refused failure is rethrown instead of falling back; other IOExceptions fall
    // through to the relay, and non-IO exceptions propagate.
    if (directFailure instanceof PinnedSocket.Refused) throw directFailure;
   }
  }
  return connector.relay();
 }
 static Opened directSocket(String host, int port, SSLSocketFactory tls,
  int totalTimeout) throws Exception {
  Socket raw = new Socket();
  long started = System.nanoTime();
  try {
   raw.setTcpNoDelay(true);
   raw.setSendBufferSize(32 * 1024);
   raw.setReceiveBufferSize(128 * 1024);
   raw.connect(new InetSocketAddress(host, port), totalTimeout);
   // One budget covers both connect and handshake: with 1500 ms and a 400 ms connect, the
   // handshake gets 1100 ms. The 1 ms floor avoids passing 0, which setSoTimeout treats as no
   // timeout.
   int remaining = (int) Math.max(1L,
    totalTimeout - ((System.nanoTime() - started) / 1_000_000L));
   return secure(raw, host, port, tls, remaining, false);
  } catch (Exception failure) {
   try { raw.close(); } catch (Exception ignored) { }
   throw failure;
  }
 }
 private static Opened secure(Socket raw, String host, int port,
  SSLSocketFactory tls, int totalTimeout, boolean relay) throws Exception {
  SSLSocket secure = null;
  try {
   raw.setTcpNoDelay(true);
   raw.setSendBufferSize(32 * 1024);
   raw.setReceiveBufferSize(128 * 1024);
   raw.setSoTimeout(totalTimeout);
   // With autoClose set to true, closing the SSLSocket also closes raw, so the failure path closes
   // only one of them.
   secure = (SSLSocket) tls.createSocket(raw, host, port, true);
   secure.setSoTimeout(totalTimeout);
   secure.startHandshake();
   // After the handshake, the budget-based read timeout is replaced by a fixed 8000 ms for normal
   // traffic.
   secure.setSoTimeout(8000);
   return new Opened(secure, relay);
  } catch (Exception failure) {
   try { if (secure != null) secure.close(); else raw.close(); }
   catch (Exception ignored) { }
   throw failure;
  }
 }
}
