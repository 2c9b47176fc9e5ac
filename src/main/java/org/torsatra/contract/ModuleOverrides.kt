package org.torsatra.contract

/**
 * 模块开关覆盖。
 */
data class ModuleOverrides(
    val flags: Map<String, Boolean>,
)
