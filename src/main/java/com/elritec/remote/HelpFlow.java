/*
 * Chooses the screen name from session flags in a fixed order: capture, then host states, then
 * preparing, then client readiness, else home or error. The choice between home and error
 * depends on whether a role was chosen. hostState is read only when hosting. choice must be
 * non-null whenever the code reaches the preparing branch or the final line.
 */
package com.elritec.remote;

/** Derives the visible help screen. */
final class HelpFlow {
    static String screen(boolean hosting, String hostState, boolean preparing,
            boolean hasClient, boolean clientReady, boolean capturing, String choice) {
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
        if (preparing) {
            return choice.equals("receive") ? "preparing" : "connecting";
        }
        if (hasClient) {
            return clientReady ? "viewer" : "connecting";
        }
        return choice.isEmpty() ? "home" : "error";
    }
}
