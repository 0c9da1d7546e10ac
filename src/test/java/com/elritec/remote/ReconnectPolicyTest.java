/*
 * Checks ReconnectPolicy's backoff, attempt counting, five-minute expiry measured from the first
 * failure, and heartbeat timeout.
 */
package com.elritec.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReconnectPolicyTest {
    @Test public void backoffGrowsToItsCapAndCountsAttemptsUntilConnected() {
        ReconnectPolicy policy = new ReconnectPolicy();
        // Each failure doubles the delay from 500 ms until it caps at 4000 ms. connected resets
        // both the count and the delay.
        assertEquals(500, policy.failed(0)); assertEquals(1000, policy.failed(1)); assertEquals(2000, policy.failed(2));
        assertEquals(4000, policy.failed(3)); assertEquals(4000, policy.failed(4)); assertEquals(5, policy.attempts());
        policy.connected();
        assertEquals(0, policy.attempts()); assertEquals(500, policy.failed(5));
    }

    @Test public void expiresFiveMinutesAfterTheFirstFailureWithoutAConnection() {
        ReconnectPolicy policy = new ReconnectPolicy();
        // Without any failure, nothing can expire.
        assertFalse(policy.expired(Long.MAX_VALUE / 2));
        policy.failed(1000); policy.failed(200_000);
        // The first failure at 1000 starts the window, so expiry falls at 1000 + 300 000 = 301
        // 000.
        assertFalse(policy.expired(300_999)); assertTrue(policy.expired(301_000));
        policy.connected();
        assertFalse(policy.expired(400_000));
    }

    @Test public void heartbeatExpiresPastTenSecondsWithoutPong() {
        // A 10 000 ms gap is still alive; one more millisecond expires.
        assertFalse(ReconnectPolicy.heartbeatExpired(10_000, 0)); assertTrue(ReconnectPolicy.heartbeatExpired(10_001, 0));
    }
}
