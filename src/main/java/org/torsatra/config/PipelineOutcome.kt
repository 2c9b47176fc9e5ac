package org.torsatra.config

/**
 * [Pipeline.onFetchCompleted] 的终局结局。供观测/测试区分落点。
 */
enum class PipelineOutcome {
    /** 验收成功，已持久化并提交 REMOTE_VALID。 */
    ACCEPTED,
    /** 入口门：信封解析失败。 */
    BAD_ENVELOPE,
    /** 入口门：Verifier 拒收。 */
    VERIFY_REJECTED,
    /** 验后：SchemaValidator 拒收。 */
    INGEST_REJECTED,
    /** 验后仲裁：版本旧/重复。 */
    STALE,
    /** 内存提交抛，已用磁盘缓存恢复提交成功。 */
    SUBMIT_RECOVERED,
    /** 内存提交抛 + 恢复也抛 → 已清内存与缓存的 ETag。 */
    SUBMIT_FAILED,
    /** 持久化 IO 失败，新配置未提交。 */
    IO_ERROR
}
