/*
 * Ties a permission return to the live approval. The session must be the same object as the
 * current one, the pin must be non-empty and equal to the current pin, and accessibility must be
 * on; anything else is STALE. Capture readiness then chooses between asking for the control
 * permission and going on to explicit approval.
 */
package com.elritec.remote;

/** Decides whether a service-permission return belongs to the live approval. */
final class HelpPermissionGuide {
    enum Stage { STALE, NEEDS_CONTROL_PERMISSION, READY_FOR_EXPLICIT_APPROVAL }

    static Stage stage(Object session, String requestPin,
            Object currentSession, String currentPin, boolean accessibility,
            boolean captureReady) {
        if (session == null || requestPin == null || requestPin.isEmpty()
                || session != currentSession || !requestPin.equals(currentPin)
                || !accessibility) {
            return Stage.STALE;
        }
        return captureReady ? Stage.READY_FOR_EXPLICIT_APPROVAL
                : Stage.NEEDS_CONTROL_PERMISSION;
    }
}
