package org.torsatra.config

/**
 * 配置 `meta` 元数据: [epoch] 与 [version].
 */
data class Meta(val epoch: Int, val version: Long) {
  override fun toString(): String = "Meta(epoch=$epoch, version=$version)"
}
