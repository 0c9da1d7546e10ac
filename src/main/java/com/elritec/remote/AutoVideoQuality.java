/*
 * Picks a row of LADDER from periodic feedback reports. Two bad readings in a row, a stall, or
 * dropped frames step the level down at once, limited to one step per 3,000 units of now. A step
 * up needs five healthy reports in a row and 20,000 units since both the last bad report and the
 * last change. It stops at the constructor's maximum.
 */
package com.elritec.remote;

/** Closed-loop policy: congestion lowers quality, sustained health raises it. */
final class AutoVideoQuality {
    static final int[][] LADDER = {
            {854, 20, 800_000}, {960, 24, 1_400_000}, {1280, 30, 2_500_000},
            {1920, 30, 5_000_000}, {1920, 60, 9_000_000}, {3840, 30, 20_000_000}
    };
    /**
     * level indexes LADDER and profile() returns that row; reason is a short text for the current
     * decision.
     */
    private final int maximum; int level = 2; String reason = "measuring connection";
    private long lastBad, lastChange; private long baselineRtt = Long.MAX_VALUE;
    private int badLatency, badDrops, healthy;
    /** Sessions start at the middle of the ladder, or lower when capped. */
    AutoVideoQuality(long now, int maximumLevel) {
        // The cap is clamped to valid indexes, so -1 becomes 0 and 99 becomes 5.
        maximum = Math.max(0, Math.min(LADDER.length - 1, maximumLevel));
        level = Math.min(2, maximum); lastBad = now; lastChange = now;
    }
    AutoVideoQuality(long now) { this(now, LADDER.length - 1); }
    int[] profile() { return LADDER[level]; }

    boolean congestion(long now) { lastBad = now; healthy = 0; reason = "reducing delay";
        // The bad report is always recorded, but the level drops only if the last change is at
        // least 3,000 units old and the level is above 0.
        if (now - lastChange < 3_000 || level == 0) return false;
        level--; lastChange = now; return true;
    }

    boolean feedback(long now, long rtt, int frames, int drops, boolean stalled) {
        if (rtt > 0) baselineRtt = Math.min(baselineRtt, rtt);
        // baselineRtt is the lowest positive rtt seen; with baseline 40, an rtt of 170 is bad
        // because it is over 160 and over 160 (40 + 120), while 150 is not.
        boolean bad = rtt > 500 || (rtt > 160 && baselineRtt != Long.MAX_VALUE
                && rtt > baselineRtt + 120);
        badLatency = bad ? badLatency + 1 : 0;
        badDrops = drops > 0 ? badDrops + 1 : 0;
        // Two or more drops in one report, or a stall, act at once; a single drop or a high rtt
        // must repeat in consecutive reports.
        if (drops >= 2 || stalled || badDrops >= 2 || badLatency >= 2)
            return congestion(now);
        // A report with no frames shown does not count as healthy and restarts the wait for a step
        // up.
        if (bad || frames <= 0) { healthy = 0; lastBad = now; return false; }
        healthy++; reason = "connection stable";
        if (level < maximum && healthy >= 5 && now - lastBad >= 20_000 && now - lastChange >= 20_000) {
            level++; lastChange = now; healthy = 0; reason = "raising detail"; return true;
        }
        return false;
    }
}
