/*
 * Holds two required values: a Float reconnectScale and an Int syncSpreadSec.
 */
package org.torsatra.contract

data class ImTuningSection(
    val reconnectScale: Float,
    val syncSpreadSec: Int,
)
