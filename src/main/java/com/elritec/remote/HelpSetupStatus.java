/*
 * Turns the setup stage a receiving phone reports in help.status into the sentence its helper
 * reads while waiting for approval. The stages come from HelpRuntime.setupStatus calls in
 * HelpActivity; any other stage, or none, has no sentence.
 */
package com.elritec.remote;

final class HelpSetupStatus {
    static String helperMessage(String stage) {
        if (stage == null) return null;
        switch (stage) {
            case "control_permission": return "The other phone is reviewing the control permission it needs before sharing.";
            case "owner_settings": return "The other phone is in Android Settings turning on control access. Keep this screen open.";
            case "owner_approval": return "The other phone's owner is deciding whether to allow your request.";
            case "screen_permission": return "The other phone is confirming Android's screen sharing prompt.";
            default: return null;
        }
    }
}
