/*
 * Decides what happens to the phone's kept help identity as its certificate ages. renewExpired is
 * given the certificate's validity window, the current time and whether a session is using the
 * identity. A clock before the window throws ClockInvalid and keeps the identity; a certificate
 * that has expired, or expires within a day, is renewed (true) unless a session is active, which
 * throws Busy. HelpFailureGuide finds both exceptions in a failure's cause chain.
 */
package com.elritec.remote;

import java.security.GeneralSecurityException;

final class IdentityLifetime {
    /** Renewal starts this long before the certificate's end, so no session starts on the edge. */
    private static final long MARGIN = 86_400_000L;

    static final class Busy extends GeneralSecurityException {
        Busy() { super("The phone identity needs renewal, but a session is active. End it and try again."); }
    }

    static final class ClockInvalid extends GeneralSecurityException {
        ClockInvalid() { super("This phone's clock is before its identity was created. Check this phone's date and time."); }
    }

    static boolean renewExpired(long notBefore, long notAfter, long now, boolean busy) throws GeneralSecurityException {
        if (now < notBefore) throw new ClockInvalid();
        if (now < notAfter - MARGIN) return false;
        if (busy) throw new Busy();
        return true;
    }
}
