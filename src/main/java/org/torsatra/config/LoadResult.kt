package org.torsatra.config

import org.torsatra.contract.FullSnapshot

/**
 * 冷启动加载结果:
 * - [Valid] → 已存储的 last-known-good
 * - [Invalidated] → 存储已失效
 * - [NeverFetched] → 无存储
 */
sealed class LoadResult {
  class Valid(
    val snapshot: FullSnapshot,
    val meta: Meta,
    val etag: String?,
    /** 持久化 payload 摘要. */
    val digest: String,
  ) : LoadResult() {
    override fun toString(): String =
      "Valid(meta=$meta, etag=$etag, modules=${snapshot.modules.flags})"
  }
  object Invalidated : LoadResult()
  object NeverFetched : LoadResult()
}
