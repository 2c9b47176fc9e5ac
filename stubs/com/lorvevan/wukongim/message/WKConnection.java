// Stand-in for the IM SDK's WKConnection (holder of the live connection): the current transport,
// the time of the last server frame, heartbeat PING and the liveness checks. No wire protocol.
package com.lorvevan.wukongim.message;

import android.os.SystemClock;

import com.lorvevan.wukongim.message.timer.FrameWindow;

public class WKConnection {
    private static final WKConnection INSTANCE = new WKConnection();
    // One-byte PING frame; any server frame counts as the reply.
    static final byte[] PING = {1};

    // elapsedRealtime of the last frame from the server; 0 before the first one.
    public volatile long lastServerFrameMs;
    private volatile WkTransport transport;
    private volatile String transportId;
    private volatile long connectedAtMs;
    // Set once the current connection has lasted ReconnectBackoff.STABLE_MS.
    volatile boolean stable;

    public static WKConnection getInstance() {
        return INSTANCE;
    }

    // Makes an opened transport current under the id its events carry (the SDK's connect path does this).
    public synchronized void setTransport(WkTransport t, String id) {
        transport = t;
        transportId = id;
        connectedAtMs = SystemClock.elapsedRealtime();
        lastServerFrameMs = 0;
        stable = false;
    }

    public boolean isCurrentTransport(String id) {
        return transport != null && id != null && id.equals(transportId);
    }

    public void receivedData(byte[] data) {
        lastServerFrameMs = SystemClock.elapsedRealtime();
    }

    public boolean connectionIsNullFast() {
        return transport == null;
    }

    public void sendHeartbeatPing() {
        WkTransport t = transport;
        if (t != null) t.write(PING);
    }

    public synchronized void closeConnect() {
        WkTransport t = transport;
        transport = null;
        transportId = null;
        if (t != null) {
            t.markClosing("closeByYourSelf");
            t.close();
        }
    }

    // Closes a connection whose server has been silent for more than the window.
    public void checkServerFrameWindow() {
        if (transport != null && FrameWindow.isOverWindow(lastServerFrameMs, SystemClock.elapsedRealtime())) {
            closeConnect();
        }
    }

    public void markStableIfAlive() {
        WkTransport t = transport;
        if (t != null && t.isOpen() && ReconnectBackoff.isStable(connectedAtMs, SystemClock.elapsedRealtime())) {
            stable = true;
        }
    }
}
