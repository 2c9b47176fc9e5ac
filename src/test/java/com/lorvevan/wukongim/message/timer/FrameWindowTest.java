/*
 * Checks the heartbeat's timing rules as pure functions: the jitter and its bound, when a pong
 * counts as missing, when the watchdog fires, and the freshness, probe and silence windows.
 */
package com.lorvevan.wukongim.message.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameWindowTest {
    @Test
    public void jitterPongDeadlineAndWindows() {
        assertEquals(0L, FrameWindow.heartbeatJitterMs(0));
        assertEquals(3_000L, FrameWindow.heartbeatJitterMs(0.5));
        assertTrue(FrameWindow.heartbeatJitterMs(0.9999) < FrameWindow.WATCHDOG_MS);
        // A frame at or after the PING counts as the pong.
        assertTrue(FrameWindow.isPongMissing(999, 1_000));
        assertFalse(FrameWindow.isPongMissing(1_000, 1_000));
        assertTrue(FrameWindow.isWatchdogDue(1_000, 5_000, 11_000));
        assertFalse(FrameWindow.isWatchdogDue(1_000, 5_000, 10_999));
        // Zero for both times never makes the watchdog due, however late the check.
        assertFalse(FrameWindow.isWatchdogDue(0, 0, 99_999));
        assertTrue(FrameWindow.isFresh(1_000, 6_999));
        // A last-frame time of zero is never fresh.
        assertFalse(FrameWindow.isFresh(0, 1));
        assertTrue(FrameWindow.isProbeDead(1_000, 1_001));
        // Over the window means strictly more than 120 000 ms since the frame: 120 001 - 1 is
        // over, 120 000 - 1 is not.
        assertTrue(FrameWindow.isOverWindow(1, 120_001));
        assertFalse(FrameWindow.isOverWindow(1, 120_000));
    }
}
