/*
 * Keeps a process-wide trail of timestamped event lines plus one context line, all guarded by the
 * class lock, and renders them as text that can be copied. reset starts a new trail and restarts
 * the clock. context filters the version, API level and role so only known shapes appear. record
 * appends an event with elapsed milliseconds. failure reduces a cause chain to class names plus at
 * most one fixed TLS marker and records it. summary joins a header, the context and the events.
 */
package com.elritec.remote;

import java.util.ArrayDeque;
import java.util.Locale;

/** A small redacted connection trail for remote-help failures. */
final class HelpDiagnostics {
    /**
     * Once 16 events are held, the oldest is dropped, so summary never lists more than 16 event
     * lines.
     */
    private static final int EVENT_LIMIT = 16;
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static long started = System.nanoTime();
    private static String context = "";

    static synchronized void reset() {
        events.clear();
        started = System.nanoTime();
        context = "";
    }

    static synchronized void context(String version, int api, String role) {
        // A version that does not match the dotted-number pattern with an optional short suffix
        // becomes "unknown", so free text never reaches the summary.
        if (version == null || !version.matches(
                "[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}(?:-[A-Za-z0-9._-]{1,20})?")) {
            version = "unknown";
        }
        // API levels outside 26..100 are reported as 0.
        int safeApi = api < 26 || api > 100 ? 0 : api;
        String safeRole = "receiver".equals(role) ? "receiver"
                : "helper".equals(role) ? "helper" : "unknown";
        context = "App " + version + " · Android API " + safeApi + " · "
                + safeRole + "\n";
    }

    static synchronized void record(String event) {
        if (events.size() >= EVENT_LIMIT) {
            events.removeFirst();
        }
        // Time is whole milliseconds since the last reset; an event 1.5 s after reset gives "1500
        // ms · ...".
        events.addLast((System.nanoTime() - started) / 1_000_000L + " ms · " + event);
    }

    /**
     * Not synchronized: the walk touches only the throwable, and record takes the lock itself.
     */
    static void failure(String stage, Throwable error) {
        StringBuilder kinds = new StringBuilder();
        String detail = "";
        int depth = 0;
        // depth++ < 4 stops after the first four throwables, which also ends the walk on a cyclic
        // cause chain.
        for (Throwable t = error; t != null && depth++ < 4; t = t.getCause()) {
            if (kinds.length() > 0) {
                kinds.append(" → ");
            }
            kinds.append(t.getClass().getSimpleName());
            String message = t.getMessage() == null
                    ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            String[] markers = {
                    "incompatible_digest", "incompatible_padding",
                    "no_common_signature_algorithms",
                    "no_available_authentication_scheme",
                    "certificate_required", "certificate_unknown",
                    "bad_certificate", "wrong_signature_type",
                    "unsupported certificate", "invalid key"
            };
            // Each match overwrites detail, so the last marker found in the walk wins. Only the
            // fixed marker text is recorded, never the exception message itself.
            for (String marker : markers) {
                if (message.contains(marker)) {
                    detail = marker;
                }
            }
        }
        record(stage + ": " + kinds + (detail.isEmpty() ? "" : " [" + detail + "]"));
    }

    static synchronized String summary() {
        StringBuilder builder = new StringBuilder("Kosmo Remote phone help\n")
                .append(context);
        for (String event : events) {
            builder.append(event).append('\n');
        }
        return builder.toString();
    }
}
