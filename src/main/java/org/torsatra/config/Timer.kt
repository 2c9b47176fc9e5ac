/*
 * Injectable clock and delayed-task scheduler; schedule returns a Handle exposing cancel.
 */
package org.torsatra.config

/** now/settimeout 接口注入。 */
interface Timer {
    fun now(): Long
    fun schedule(delayMs: Long, task: () -> Unit): Handle
    fun interface Handle { fun cancel() }
}
