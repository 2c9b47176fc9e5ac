/*
 * Requires traceEnabled plus three nullable settings without defaults, so callers must pass null
 * explicitly.
 */
package org.torsatra.contract

data class LocateTuning(
    val traceEnabled: Boolean,
    val uploadIntervalS: Long?,
    val sampleIntervalS: Long?,
    val segmentMaxPoints: Int?,
)
