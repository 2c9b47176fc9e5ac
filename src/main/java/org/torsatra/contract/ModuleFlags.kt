/*
 * Holds on/off switches keyed by module name, read through enabled().
 */
package org.torsatra.contract

/**
 * 模块开关 KV。
 */
data class ModuleFlags(val flags: Map<String, Boolean>) {
    /**
     * A name missing from the map reads as disabled.
     */
    fun enabled(m: String): Boolean = flags[m] ?: false
}
