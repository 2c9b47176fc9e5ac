/*
 * Holds the liveness timing constants and pure predicates over millisecond timestamps; a
 * lastFrameMs of zero or less means no frame yet and makes isFresh, isWatchdogDue and isOverWindow
 * false.
 */
package com.lorvevan.wukongim.message.timer;

// 服务端活性窗口:活性判定以"服务端帧静默时长"为依据,时间常量集中于此。
public final class FrameWindow {
    private FrameWindow() {
    }

    // 心跳周期 60s
    public static final long HEARTBEAT_PERIOD_MS = 60_000L;
    // 服务端静默看门狗窗口
    public static final long WATCHDOG_MS = 6_000L;
    // 心跳抖动上限 = WATCHDOG_MS:避免大量客户端同时发 PING。
    public static final long HEARTBEAT_JITTER_MS = WATCHDOG_MS;
    // PING 后若 10s 内无任何服务端帧,判"半开"。
    public static final long PONG_DEADLINE_MS = 10_000L;
    // 探测单次截止
    public static final long PROBE_DEADLINE_MS = 3_000L;
    // 新鲜帧窗口 = WATCHDOG_MS:窗口内视连接新鲜。
    public static final long FRESH_WINDOW_MS = WATCHDOG_MS;
    // 超窗口判定的心跳周期倍数
    public static final int WINDOW_FACTOR = 2;

    // 心跳抖动:ratio ∈ [0,1) 映射到 [0, HEARTBEAT_JITTER_MS)
    public static long heartbeatJitterMs(double ratio) {
        // Ratio 0.5 gives 3_000 ms; a ratio of 1 would reach the bound itself.
        return (long) (ratio * HEARTBEAT_JITTER_MS);
    }

    // 是否在新鲜窗口内;lastFrameMs<=0 视为非新鲜。
    public static boolean isFresh(long lastFrameMs, long nowMs) {
        // With the last frame at 10_000, now 15_999 is fresh (5_999 < 6_000) but 16_000 is not.
        return lastFrameMs > 0 && nowMs - lastFrameMs < FRESH_WINDOW_MS;
    }

    public static boolean isWatchdogDue(long lastFrameMs, long anchorMs, long nowMs) {
        if (lastFrameMs <= 0) {
            return false;
        }
        // Silence runs from the later of frame and anchor: last 1_000, anchor 5_000, now 11_000
        // gives 6_000, which is due.
        return nowMs - Math.max(lastFrameMs, anchorMs) >= WATCHDOG_MS;
    }

    public static boolean isPongMissing(long lastServerFrameMs, long pingSentMs) {
        // Strict: a frame at the same millisecond as the PING counts as a reply.
        return lastServerFrameMs < pingSentMs;
    }

    public static boolean isProbeDead(long deadlineMs, long nowMs) {
        return deadlineMs < nowMs;
    }

    // 静默超过 WINDOW_FACTOR 个心跳周期
    public static boolean isOverWindow(long lastFrameMs, long nowMs) {
        if (lastFrameMs <= 0) {
            return false;
        }
        // 60_000 × 2 means 120_000 ms of silence.
        return nowMs - lastFrameMs >= HEARTBEAT_PERIOD_MS * WINDOW_FACTOR;
    }
}
