/*
 * Separates a successful fix from permission, provider-off and timeout outcomes, so callers can
 * handle each case on its own.
 */
package org.torsatra.contract.location

/** requestFresh 的结构化结果。 */
sealed interface LocationResult {
    data class Fix(val reading: LocationReading) : LocationResult
    data object NoPermission : LocationResult
    data object ProviderOff : LocationResult
    data object Timeout : LocationResult
}
