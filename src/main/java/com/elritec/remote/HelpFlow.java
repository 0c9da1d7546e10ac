/*
 * Chooses the screen name from session flags in a fixed order: capture, then host states, then
 * joining, then client readiness, else home or error. The choice between home and error depends on
 * whether a link was attempted. hostState is read only when hosting. attemptedLink must be
 * non-null whenever the code reaches the joining branch or the final line.
 */
package com.elritec.remote;

/** Derives the visible help screen. */
final class HelpFlow {
    static String screen(boolean hosting, String hostState, boolean joining,
            boolean client, boolean clientReady, boolean capturing, String attemptedLink) {
        if (capturing) {
            return "capture";
        }
        if (hosting) {
            if (hostState.equals("AWAITING_APPROVAL")) {
                return "approve";
            }
            // Any host state outside these three and AWAITING_APPROVAL shows the invitation
            // screen.
            return hostState.equals("CONNECTED") || hostState.equals("WAITING_FOR_MEDIA")
                    || hostState.equals("RECONNECTING") ? "sharing" : "invite";
        }
        if (joining) {
            return attemptedLink.equals("receive") ? "preparing" : "connecting";
        }
        if (client) {
            return clientReady ? "viewer" : "connecting";
        }
        return attemptedLink.isEmpty() ? "home" : "error";
    }
}
