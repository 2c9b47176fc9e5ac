/*
 * Carries one location sample with its monotonic timestamp and origin, which LocationSource
 * freshness checks use to reject persisted or stale readings.
 */
package org.torsatra.contract.location

/**
 * 位置读数。lat/lon/accuracyM 为业务事实；[source] 为元数据（新鲜 GPS vs 持久化旧读）。
 *
 * [elapsedNanos] 是采样时刻的单调时钟纳秒值，新鲜度判定用它把差换算成毫秒再比较。
 * [wallMs] 仅作展示，不参与新鲜度判定。
 */
data class LocationReading(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val elapsedNanos: Long,
    val wallMs: Long,
    val source: Source,
) {
    enum class Source { GPS, PERSISTED }
}
