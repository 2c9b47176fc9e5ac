/*
 * Checks that the heartbeat manager closes a connection whose last server frame is one full
 * silence window old. A stub transport records the markClosing and close calls, receivedData
 * stamps the frame time, and Robolectric's clock moves ahead by HEARTBEAT_PERIOD_MS times
 * WINDOW_FACTOR before the heartbeat starts.
 */
package com.lorvevan.wukongim.message.timer;

import static org.junit.Assert.assertTrue;

import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.message.WkTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatManagerTest {
    @Test
    public void closesConnectionSilentPastTheWindow() throws Exception {
        String[] state = {""};
        WKConnection.getInstance().setTransport(new WkTransport() {
            public String id() {
                return "h1";
            }

            public boolean write(byte[] data) {
                return true;
            }

            public boolean isOpen() {
                return true;
            }

            public void markClosing(String reason) {
                state[0] += "closing ";
            }

            public void close() {
                state[0] += "closed";
            }
        }, "h1");
        // Stamps the last server frame at the current shadow clock time, which the following
        // advance then ages.
        WKConnection.getInstance().receivedData(new byte[]{1});
        ShadowSystemClock.advanceBy(Duration.ofMillis(FrameWindow.HEARTBEAT_PERIOD_MS * FrameWindow.WINDOW_FACTOR));
        new HeartbeatManager().startHeartbeat();
        // The close happens asynchronously, so the test polls up to 200 times at 10 ms.
        for (int i = 0; i < 200 && !state[0].endsWith("closed"); i++) Thread.sleep(10);
        // markClosing must come before close, and each runs exactly once.
        assertTrue(state[0], state[0].equals("closing closed"));
        // After the close the singleton holds no connection.
        assertTrue(WKConnection.getInstance().connectionIsNullFast());
    }
}
