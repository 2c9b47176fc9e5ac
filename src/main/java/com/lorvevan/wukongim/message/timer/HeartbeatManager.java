/*
 * Runs a heartbeat task through TimerManager every HEARTBEAT_PERIOD_MS, starting immediately. Each
 * tick checks the server frame window and marks the connection stable under a lock. Only while the
 * app is in the background does a tick also send a PING after a random jitter, and it closes the
 * connection if no server frame arrives within PONG_DEADLINE_MS.
 */
package com.lorvevan.wukongim.message.timer;

import android.os.SystemClock;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class HeartbeatManager {

    /**
     * Serializes the window check and stability marking if ticks overlap; the PING scheduling runs
     * outside the lock.
     */
    private final ReentrantLock heartbeatLock = new ReentrantLock();
    /**
     * Static and single-threaded, so every instance's pings and deadline checks run in order on
     * one daemon thread.
     */
    private static final ScheduledExecutorService jitterExec = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wk-heartbeat-jitter");
        t.setDaemon(true);
        return t;
    });

    public void startHeartbeat() {

        TimerManager.getInstance().addTask("heartbeat", () -> {
            heartbeatLock.lock();
            try {
                // 检查服务端帧活性窗口
                WKConnection.getInstance().checkServerFrameWindow();
                // 连接存活时标记为稳定
                WKConnection.getInstance().markStableIfAlive();
            } finally {
                heartbeatLock.unlock();
            }
            if (WKIMApplication.getInstance().isForeground()) return; // 前台不发 PING。
            // Math.random() = 0.25 gives 1_500 ms: the PING goes out at tick + 1_500 and the
            // deadline check runs at tick + 11_500.
            long delay = FrameWindow.heartbeatJitterMs(Math.random()); // [0, HEARTBEAT_JITTER_MS) 均匀抖动。
            jitterExec.schedule(() -> {
                WKConnection c = WKConnection.getInstance();
                if (c.connectionIsNullFast()) return;
                long sendTime = SystemClock.elapsedRealtime();
                c.sendHeartbeatPing();
                // 半开判定:PING 后 10s 内无服务端帧 → 关闭交给重连。
                jitterExec.schedule(() -> {
                    if (c.connectionIsNullFast()) return;
                    // Skipped while no server frame has been recorded; a last frame older than
                    // sendTime means nothing has arrived since the PING.
                    if (c.lastServerFrameMs > 0 && FrameWindow.isPongMissing(c.lastServerFrameMs, sendTime)) {
                        WKLoggerUtils.getInstance().e("heartbeat", "PING 后 " + FrameWindow.PONG_DEADLINE_MS + "ms 无服务端帧,判半开,关闭交给重连");
                        c.closeConnect();
                    }
                }, FrameWindow.PONG_DEADLINE_MS, TimeUnit.MILLISECONDS);
            }, delay, TimeUnit.MILLISECONDS);
        }, 0, FrameWindow.HEARTBEAT_PERIOD_MS);
    }
}
