/*
 * The help session's time source. HelpHost and HelpClient take a Clock so that their token,
 * heartbeat and reconnect rules can be driven by SystemClock.elapsedRealtime in the app and by a
 * chosen time in tests.
 */
package com.elritec.remote;

final class HelpSession {
    interface Clock { long now(); }
}
