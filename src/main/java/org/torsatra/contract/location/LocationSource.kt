/*
 * Defines the single location contract: cached reads for nearby and viewport use, timeout-bounded
 * suspending fix requests, and an availability probe. The companion holds the shared limits and
 * the freshness rule for checking a reading against the current monotonic clock.
 */
package org.torsatra.contract.location

/**
 * 单一位置源。
 *
 * 业务新鲜度阈值为 [BUSINESS_MAX_AGE_MS]（5 分钟），取 fix 的默认等待上限为 [FRESH_TIMEOUT_MS]。
 */
interface LocationSource {

    /** 供附近业务使用的最近读数；无可用读数时返回 null。 */
    fun lastKnownForNearby(nowMs: Long = System.currentTimeMillis()): LocationReading?

    /** 附近业务上下文的刷新口，在 [timeoutMs] 内取一次 fix。 */
    suspend fun requestFreshNearby(timeoutMs: Long = FRESH_TIMEOUT_MS): LocationResult

    /** 地图视口挂载用的位置 hint；无可用读数时返回 null。 */
    fun viewportHint(): LocationReading?

    /** 在 [timeoutMs] 内取一次 fix。 */
    suspend fun requestFresh(timeoutMs: Long = FRESH_TIMEOUT_MS): LocationResult

    /** 权限与定位开关的当前状态。 */
    fun availability(): Availability

    /** 业务新鲜门：不超过 [maxAgeMs] 的读数才返回，否则为 null。 */
    fun freshOrNull(maxAgeMs: Long = BUSINESS_MAX_AGE_MS): LocationReading?

    companion object {
        /** 业务新鲜度阈值（5 分钟）。 */
        const val BUSINESS_MAX_AGE_MS = 300_000L

        /** fix 取得等待上限（15 秒）。 */
        const val FRESH_TIMEOUT_MS = 15_000L

        /** persisted 或 elapsedNanos<0 的读数永不算新鲜；否则按单调时钟差（换算为毫秒）与 [maxAgeMs] 比较。 */
        fun isFreshFor(reading: LocationReading, nowElapsedNanos: Long, maxAgeMs: Long): Boolean {
            // A persisted reading is never fresh, whatever its timestamps say.
            if (reading.source == LocationReading.Source.PERSISTED) return false
            if (reading.elapsedNanos < 0L) return false
            // Integer division truncates, so a gap of 300,000,999,999 ns becomes 300,000 ms and
            // still passes the default limit. A now value earlier than the sample gives a negative
            // age, which also passes.
            return (nowElapsedNanos - reading.elapsedNanos) / 1_000_000L <= maxAgeMs
        }
    }
}
