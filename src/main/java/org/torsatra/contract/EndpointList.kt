/*
 * Groups apex strings with ImHost entries; pins may be null and labels default to empty.
 */
package org.torsatra.contract

data class EndpointList(
    val apexes: List<String>,
    val im: List<ImHost>,
    val imPins: List<String>? = null,
    val labels: Map<String, String> = emptyMap(),
)
