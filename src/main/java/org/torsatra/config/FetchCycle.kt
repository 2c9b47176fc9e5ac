/*
 * Runs one fetch round over the current URL list, in order. Each body goes to the pipeline, and
 * the round stops at the first 304 or trusted outcome.
 */
package org.torsatra.config

import okhttp3.OkHttpClient

/**
 * 一轮配置拉取:按顺序逐源尝试,遇到 304 或可信结果即止;
 * 不可信的内容记下后继续扫列表。[urls] 每轮现取,源变更立即生效。
 */
class FetchCycle(
    private val urls: () -> List<String>,
    private val currentEtag: () -> String?,
    private val submitToPipeline: (ByteArray, String?) -> PipelineOutcome,
    private val client: OkHttpClient = Fetcher.defaultClient(),
) {
    /** 生产用:接真 Pipeline。 */
    constructor(urls: () -> List<String>, pipeline: Pipeline) : this(
        urls,
        { pipeline.currentEtag },
        { bytes, etag -> pipeline.onFetchCompleted(bytes, etag).get() },
    )

    /**
     * 跑一轮。拿到 304 或可信结果返回 true;否则只要有源返回过内容也返回 true,
     * 所有源都失败才返回 false。
     */
    fun runOnce(): Boolean {
        // Example: with urls [a, b], if a fails and b's body is rejected, the round returns true.
        // If both fail, or the list is empty, it returns false.
        var sawUntrusted = false
        for (url in urls()) {
            // A new Fetcher is built per URL on the shared client, and the current ETag is read
            // again for each attempt.
            val result = Fetcher(url, client).fetch(currentEtag())
            when (result) {
                is FetchResult.Body -> {
                    val outcome = submitToPipeline(result.bytes, result.etag)
                    if (trusted(outcome)) return true
                    sawUntrusted = true // 不可信 → 继续扫
                }
                // 304 = 本轮未变,视作成功。
                is FetchResult.NotModified -> return true
                is FetchResult.Failed -> {}
            }
        }
        return sawUntrusted
    }

    // 错签/损坏/接入拒 = 不可信,其余视作可信。
    private fun trusted(outcome: PipelineOutcome): Boolean = when (outcome) {
        // Every other outcome, including any added later, counts as trusted.
        PipelineOutcome.BAD_ENVELOPE, PipelineOutcome.VERIFY_REJECTED,
        PipelineOutcome.INGEST_REJECTED -> false
        else -> true
    }
}
