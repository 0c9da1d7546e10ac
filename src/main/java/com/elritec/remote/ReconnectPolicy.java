/*
 * Backoff and expiry rules shared by Hub's laptop loop and HelpClient's help loop. failed records
 * one failed attempt and returns how long to wait before the next one, doubling from 500 ms up to
 * a 4 s cap. The first failure after a connection starts a five-minute window; expired reports
 * when that window has passed with no connection in between, and connected closes it. The
 * heartbeat rule is static because both loops keep their own last pong time.
 */
package com.elritec.remote;

final class ReconnectPolicy {
    private static final long WINDOW = 5 * 60_000L;
    private static final long HEARTBEAT = 10_000L;
    private int attempts;
    /** The time of the first failure since the last connection; -1 while none has failed. */
    private long firstFailure = -1;

    /**
     * Records a failure at now and returns the wait in milliseconds: 500, 1000, 2000, then 4000
     * for every later attempt.
     */
    synchronized long failed(long now) {
        if (firstFailure < 0) firstFailure = now;
        attempts++;
        return Math.min(4000L, 500L << Math.min(attempts - 1, 3));
    }

    synchronized int attempts() { return attempts; }

    /** False before any failure; true once five minutes have passed since the first one. */
    synchronized boolean expired(long now) { return firstFailure >= 0 && now - firstFailure >= WINDOW; }

    synchronized void connected() { attempts = 0; firstFailure = -1; }

    /** True once more than 10 s have passed since the last pong. */
    static boolean heartbeatExpired(long now, long lastPong) { return now - lastPong > HEARTBEAT; }
}
