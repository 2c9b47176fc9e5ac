/*
 * Checks the reconnect delay schedule: a fast phase for the first five attempts, a slower tail
 * from the sixth with a shorter variant when the flag is true, a scale factor held to a range, and
 * the tail and stability thresholds.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReconnectBackoffTest {
    @Test
    public void fastThenTailDelaysScaledAndClamped() {
        assertEquals(500L, ReconnectBackoff.delayMs(1, 1.0, 1f));
        // The fast-phase expectations follow 500 ms doubled per attempt: attempt 5 is 500 × 2^4 =
        // 8000, and at attempt 4 the 0.5 factor halves 4000 to 2000.
        assertEquals(8_000L, ReconnectBackoff.delayMs(5, 1.0, 1f));
        assertEquals(2_000L, ReconnectBackoff.delayMs(4, 0.5, 1f));
        // Tail: 30s doubling to the 300s cap in background, 15s to 60s in foreground.
        assertEquals(30_000L, ReconnectBackoff.delayMs(6, 0.5, 1f));
        assertEquals(300_000L, ReconnectBackoff.delayMs(12, 0.5, 1f));
        assertEquals(15_000L, ReconnectBackoff.delayMs(6, 0.5, 1f, true));
        assertEquals(60_000L, ReconnectBackoff.delayMs(9, 0.5, 1f, true));
        // Scale is held to 0.5..10.
        assertEquals(250L, ReconnectBackoff.delayMs(1, 1.0, 0.1f));
        assertEquals(5_000L, ReconnectBackoff.delayMs(1, 1.0, 50f));
        assertTrue(ReconnectBackoff.isTail(6));
        assertFalse(ReconnectBackoff.isTail(5));
        // Stable once 60 000 ms have passed since the start time: 61 000 - 1 000 qualifies, 59 999
        // does not.
        assertTrue(ReconnectBackoff.isStable(1_000, 61_000));
        assertFalse(ReconnectBackoff.isStable(1_000, 60_999));
    }
}
