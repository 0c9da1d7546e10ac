/*
 * The help session's time source. HelpHost and HelpClient take a Clock so that their token,
 * heartbeat and reconnect rules can be driven by SystemClock.elapsedRealtime in the app and by a
 * chosen time in tests.
 * An instance holds the host's plain rules over that clock, without sockets: the invitation token
 * is good for one request within five minutes of the session's creation, approval mints the
 * credential that every later link presents, and a control link lost after approval may be
 * resumed for five minutes. HelpHost calls it under its own lock; the methods are synchronized
 * all the same, since HelpActivity reads the invitation from the main thread.
 */
package com.elritec.remote;

import java.math.BigInteger;
import java.security.SecureRandom;

final class HelpSession {
    interface Clock { long now(); }
    static final long INVITATION = 5 * 60_000L, RECONNECT = 5 * 60_000L;
    private static final SecureRandom random = new SecureRandom();
    private final Clock clock;
    private final String invitation = token();
    private final long created;
    /** Set by the one request that consumes the invitation; the token is never current again. */
    private boolean used;
    /** Null until approval; then the token of /help/resume, /help/media and /help/audio. */
    private String credential;
    /** The clock time the approved control link was lost, or -1 while it is up. */
    private long lost = -1;

    HelpSession(Clock clock) { this.clock = clock; created = clock.now(); }

    /** 32 random bytes as 64 lowercase hex characters. */
    static String token() { byte[] bytes = new byte[32]; random.nextBytes(bytes); return String.format("%064x", new BigInteger(1, bytes)); }
    String invitation() { return invitation; }
    synchronized long invitationRemainingMillis() { return Math.max(0L, created + INVITATION - clock.now()); }
    synchronized boolean currentInvitation(String token) { return !used && invitation.equals(token) && invitationRemainingMillis() > 0; }
    /** True only for the first request with the current token; it is used from then on. */
    synchronized boolean consume(String token) { if (!currentInvitation(token)) return false; used = true; return true; }
    synchronized String approve() { credential = token(); return credential; }
    synchronized boolean approved() { return credential != null; }
    synchronized boolean credential(String token) { return credential != null && credential.equals(token); }
    synchronized void lost() { lost = clock.now(); }
    synchronized void resumed() { lost = -1; }
    /** True once the approved control link has been lost for five minutes without a resume. */
    synchronized boolean reconnectExpired() { return lost >= 0 && clock.now() - lost >= RECONNECT; }
}
