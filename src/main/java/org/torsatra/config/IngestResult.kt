package org.torsatra.config

/**
 * 配置注入结果: 成功携带已校验 payload, 否则拒绝并给出原因.
 */
sealed class IngestResult {
  /** 成功, 携带已校验 payload. */
  class Ok(val payload: ValidatedPayload) : IngestResult() {
    override fun toString(): String = "$payload)"
  }
  /** 拒绝, 携带原因 (+ 可选详情). */
  data class Reject(
    val reason: IngestReject,
    val detail: String = "",
  ) : IngestResult()
}
