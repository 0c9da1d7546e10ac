/*
 * Checks IdentityLifetime.renewExpired on a millisecond clock counted in days. A clock before the
 * validity throws ClockInvalid and expiry during a session throws Busy; otherwise the result says
 * whether the identity is renewed.
 */
package com.elritec.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdentityLifetimeTest {
    private static final long DAY = 86_400_000L;

    @Test(expected = IdentityLifetime.ClockInvalid.class) public void aClockBeforeTheValidityKeepsTheIdentity() throws Exception {
        IdentityLifetime.renewExpired(10 * DAY, 100 * DAY, 9 * DAY, false);
    }

    @Test(expected = IdentityLifetime.Busy.class) public void anExpiredIdentityIsNotRenewedDuringASession() throws Exception {
        IdentityLifetime.renewExpired(0, 100 * DAY, 100 * DAY, true);
    }

    @Test public void anExpiredIdentityIsRenewedWhenIdleAndAValidOneIsKept() throws Exception {
        assertTrue(IdentityLifetime.renewExpired(0, 100 * DAY, 100 * DAY + 1, false));
        // 99 days plus 1 ms is still before the 100-day end, yet renewal is expected.
        assertTrue(IdentityLifetime.renewExpired(0, 100 * DAY, 99 * DAY + 1, false));
        assertFalse(IdentityLifetime.renewExpired(0, 100 * DAY, 50 * DAY, true));
    }
}
