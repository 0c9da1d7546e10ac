/*
 * Ties a permission return to the live approval. The session must be the same object as the
 * current one, the request id must be non-empty and equal to the current one, and the request must
 * still await approval; anything else is STALE. Control readiness then chooses between asking for
 * the control permission and going on to explicit approval.
 */
package com.elritec.remote;

/** Decides whether a service-permission return belongs to the live approval. */
final class HelpPermissionGuide {
    enum Stage { STALE, NEEDS_CONTROL_PERMISSION, READY_FOR_EXPLICIT_APPROVAL }

    static Stage stage(Object session, String requestId,
            Object currentSession, String currentRequestId, boolean awaitingApproval,
            boolean controlReady) {
        if (session == null || requestId == null || requestId.isEmpty()
                || session != currentSession || !requestId.equals(currentRequestId)
                || !awaitingApproval) {
            return Stage.STALE;
        }
        return controlReady ? Stage.READY_FOR_EXPLICIT_APPROVAL
                : Stage.NEEDS_CONTROL_PERMISSION;
    }
}
