/*
 * One host and port, with scheme defaulting to "tcp" and ip optional.
 */
package org.torsatra.contract

data class ImHost(
    val host: String,
    val port: Int,
    val scheme: String = "tcp",
    val ip: String? = null,
)
