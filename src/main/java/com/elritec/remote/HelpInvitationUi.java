/*
 * Pure helpers for the invitation screen. restoreChoice lets active session state override the
 * requested choice. recovery maps a choice to the action offered. shareable and countdown agree
 * that a code is usable only while it is valid and time remains.
 */
package com.elritec.remote;

import java.util.Locale;

/** Invitation screen choices and countdown text. */
final class HelpInvitationUi {
    static String restoreChoice(String requested, boolean hasHost, boolean hasClient,
            boolean preparing, boolean hasLink) {
        if (hasHost) {
            return "receive";
        }
        if (hasClient) {
            return "help";
        }
        if (preparing) {
            // While preparing, a saved join link restores "help" and its absence "receive".
            return hasLink ? "help" : "receive";
        }
        // Only the two known choices are restored; anything else falls back to none.
        return "receive".equals(requested) || "help".equals(requested)
                ? requested : "";
    }

    enum Recovery { CREATE_INVITATION, JOIN_INVITATION }

    static Recovery recovery(String choice) {
        // Any choice other than "receive", including empty, maps to JOIN_INVITATION.
        return "receive".equals(choice) ? Recovery.CREATE_INVITATION
                : Recovery.JOIN_INVITATION;
    }

    static boolean shareable(boolean valid, long remainingMs) {
        return valid && remainingMs > 0L;
    }

    static String countdown(boolean valid, long remainingMs) {
        if (!shareable(valid, remainingMs)) {
            return "Code expired, used, or replaced. Create a new code when ready.";
        }
        // Rounds up to whole seconds, so a shareable code never shows 0:00. 1 ms gives 0:01, 60000
        // ms gives 1:00, and 60001 ms gives 1:01.
        long seconds = (remainingMs - 1L) / 1_000L + 1L;
        return String.format(Locale.ROOT, "Code expires in %d:%02d · one use",
                seconds / 60L, seconds % 60L);
    }
}
