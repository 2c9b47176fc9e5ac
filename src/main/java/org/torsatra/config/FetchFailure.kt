/*
 * Reasons a fetch can fail: network error, HTTP status or size.
 */
package org.torsatra.config

enum class FetchFailure { NETWORK, HTTP_STATUS, TOO_LARGE }
