/*
 * Computes reconnect delays from the attempt number, a jitter factor, a network health scale and
 * whether the app is in the foreground. The first attempts double quickly; later ones use a slower
 * tail that grows more gently in the foreground. Static helpers tell whether an attempt is in the
 * tail and whether a connection lasted long enough to count as stable.
 */
package com.lorvevan.wukongim.message;

/**
 * 重连退避：<br>
 * 前 {@link #FAST_ATTEMPTS} 次快试：500ms 起指数翻倍,8s 封顶,乘 jitter。<br>
 * 之后进入尾段：前台 15s 起 60s 封顶,否则 30s 起 300s 封顶,乘 (jitter + 0.5)。
 *
 * <p>结果再乘网络健康 scale(限制在 0.5–10)。
 */
public final class ReconnectBackoff {

    private ReconnectBackoff() {}

    public static final int FAST_ATTEMPTS = 5;
    static final long FAST_BASE_MS = 500;
    static final long FAST_CAP_MS = 8_000;

    /** 非前台尾段。 */
    static final long TAIL_BASE_MS = 30_000;
    static final long TAIL_CAP_MS = 300_000;

    /** 前台尾段。 */
    static final long FG_TAIL_BASE_MS = 15_000;
    static final long FG_TAIL_CAP_MS = 60_000;

    /** 稳定连接重置阈值：连上 {@code >=STABLE_MS} 即视为稳定。 */
    public static final long STABLE_MS = 60_000;

    /** 非前台退避 */
    public static long delayMs(final int attempt, final double jitter, final float scale) {
        return delayMs(attempt, jitter, scale, false);
    }

    public static long delayMs(final int attempt, final double jitter, final float scale, final boolean foreground) {
        final long base;
        // Attempts 1 to 5 shift 500 left by attempt−1: 500, 1000, 2000, 4000, 8000, each
        // multiplied by jitter.
        if (attempt <= FAST_ATTEMPTS) {
            // 快试：500ms,1s,2s,4s,8s封顶
            base = (long) (jitter * Math.min(FAST_CAP_MS, FAST_BASE_MS << (attempt - 1)));
        } else {
            // k is attempt−6, capped at 4. In the background, attempt 6 gives 30 s, 8 gives 120 s,
            // and 10 or later gives 480 s, capped at 300 s. In the foreground, attempt 8 already
            // reaches the 60 s cap.
            final int k = Math.min(attempt - FAST_ATTEMPTS - 1, 4);
            final long cap = foreground ? FG_TAIL_CAP_MS : TAIL_CAP_MS;
            final long tailBase = foreground ? FG_TAIL_BASE_MS : TAIL_BASE_MS;
            // Adding 0.5 to the jitter means a jitter of 0.5 leaves the tail value unchanged.
            base = (long) (Math.min(cap, tailBase << k) * (jitter + 0.5));
        }
        // A scale of 0.2 is raised to 0.5 and one of 20 is lowered to 10.
        final float clampedScale = Math.max(0.5F, Math.min(10.0F, scale));
        return (long) (base * clampedScale);
    }

    public static boolean isStable(final long connectedAt, final long nowMs) {
        // A connection that has lasted exactly 60000 ms already counts as stable.
        return (nowMs - connectedAt) >= STABLE_MS;
    }

    public static boolean isTail(final int attempt) {
        return attempt > FAST_ATTEMPTS;
    }
}
