/*
 * Classifies a failure's cause chain into a Kind and turns it into next-step guidance. create
 * gives the wording for building an invitation and join gives the wording for opening one. kind
 * walks the chain once: identity-busy, clock and TLS failures return at once. Network kinds are
 * remembered with a precedence, where an address failure outranks a timeout and either outranks a
 * general socket failure. Both message methods depend only on kind, so a new Kind without its own
 * case falls to the default text.
 */
package com.elritec.remote;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLException;

/** Maps internal failure chains to the next user action. */
final class HelpFailureGuide {
    enum Kind {
        SECURITY,
        ADDRESS,
        TIMEOUT,
        CONNECTION,
        IDENTITY_BUSY,
        CLOCK,
        UNKNOWN
    }

    static Kind kind(Throwable error) {
        Kind result = Kind.UNKNOWN;
        // An identity set catches a throwable seen twice, and the 8-entry cap bounds long chains.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cursor = error;
                cursor != null && seen.size() < 8 && seen.add(cursor);
                cursor = cursor.getCause()) {
            // These three return at the first one found in chain order, even if a network
            // exception was seen earlier in the chain.
            if (cursor instanceof IdentityLifetime.Busy) {
                return Kind.IDENTITY_BUSY;
            }
            if (cursor instanceof IdentityLifetime.ClockInvalid) {
                return Kind.CLOCK;
            }
            if (cursor instanceof SSLException) {
                return Kind.SECURITY;
            }
            // Precedence by example: SocketException then SocketTimeoutException gives CONNECTION,
            // then TIMEOUT. UnknownHostException then SocketTimeoutException stays ADDRESS.
            if (cursor instanceof UnknownHostException) {
                result = Kind.ADDRESS;
            } else if (cursor instanceof SocketTimeoutException && result != Kind.ADDRESS) {
                result = Kind.TIMEOUT;
            } else if ((cursor instanceof ConnectException
                    || cursor instanceof NoRouteToHostException
                    || cursor instanceof SocketException) && result == Kind.UNKNOWN) {
                result = Kind.CONNECTION;
            }
        }
        return result;
    }

    /**
     * Wording for the receiving phone, where each message ends by asking the user to create a code
     * again.
     */
    static String create(Throwable error) {
        return switch (kind(error)) {
            case IDENTITY_BUSY ->
                    "End phone help and stop screen sharing before renewing this phone’s "
                            + "expired temporary identity. Then create a fresh invitation.";
            case CLOCK ->
                    "Check this phone’s date and time, then try creating a code again. Its saved identity has been kept.";
            case SECURITY ->
                    "This phone’s security check failed. Check for app updates, then try creating a code again. Connection details identify the failed stage.";
            case ADDRESS ->
                    "The invitation service address could not be reached. Check this phone’s internet connection, then try creating a code again.";
            case TIMEOUT ->
                    "Creating the invitation took too long. Check this phone’s internet connection, then try creating a code again.";
            case CONNECTION ->
                    "The invitation service could not be reached. Check this phone’s internet connection, then try creating a code again.";
            default ->
                    "Could not create an invitation. Try creating a code again. If it still fails, copy Connection details.";
        };
    }

    /**
     * Wording for the helping phone, where TIMEOUT and CONNECTION point at the other phone and
     * each message asks for a fresh invitation.
     */
    static String join(Throwable error) {
        return switch (kind(error)) {
            case IDENTITY_BUSY ->
                    "End phone help and stop screen sharing before renewing this phone’s "
                            + "expired temporary identity. Then open a fresh invitation.";
            case CLOCK ->
                    "Check this phone’s date and time, then open a fresh invitation. Its saved identity has been kept.";
            case SECURITY ->
                    "The secure connection could not be verified. Check both apps for updates, then ask the other phone’s owner for a fresh invitation. Connection details identify the failed stage.";
            case ADDRESS ->
                    "The invitation service address could not be reached. Check your internet connection, then ask for a fresh invitation.";
            case TIMEOUT ->
                    "The other phone did not respond in time. Ask its owner to keep Kosmo Remote open and create a fresh invitation.";
            case CONNECTION ->
                    "Could not reach the other phone. Check that both phones have internet, then ask its owner to create a fresh invitation.";
            default ->
                    "Could not open this invitation. Ask its owner for a fresh code or link. If it still fails, copy Connection details.";
        };
    }
}
